package com.melnevo.index.simulink;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.simulink.SimulinkParsingAndDependencyUtils;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.index.resource.SimulinkDataDictionaryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Keeps the {@link SimulinkDataDictionaryIndex} in line with the data dictionary files (.sldd) of the project: each
 * added or changed dictionary is parsed from its binary content, a deleted one is removed.
 */
public class SimulinkDataDictionarySynchronizer extends AnalysisStepBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Delta of the token elements, which hold a placeholder for each dictionary. */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	/** The binary contents of the dictionaries. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/** The parsed dictionaries. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private SimulinkDataDictionaryIndex dataDictionaryIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		dataDictionaryIndex.removeDataDictionaries(filterDataDictionaries(contentDelta.getDeletedKeysAsStrings()));
		for (String uniformPath : filterDataDictionaries(contentDelta.getAddedOrChangedKeysAsStrings())) {
			byte[] content = binaryElementIndex.getValue(uniformPath);
			if (content == null) {
				continue;
			}
			try {
				dataDictionaryIndex.setDataDictionary(
						SimulinkParsingAndDependencyUtils.parseDataDictionaryFromData(uniformPath, content));
			} catch (IOException | SimulinkModelBuildingException e) {
				LOGGER.warn("Cannot parse data dictionary " + uniformPath + ": " + e.getMessage());
				dataDictionaryIndex.removeDataDictionaries(List.of(uniformPath));
			}
		}
	}

	/** Returns the paths of data dictionaries among the given ones. */
	private static List<String> filterDataDictionaries(List<String> uniformPaths) {
		return uniformPaths.stream().filter(SimulinkUtils::isSimulinkDataDictionary).toList();
	}
}
