/*
 * Finds the uniform path of the Simulink model that a block refers to, and serves as the resolver
 * that block UI data is given. It holds a project storage system and a history option and opens
 * the needed index from them on each call. A referenced subsystem is looked up by its model file
 * name, and any other block by its ID in the model info index. The first candidate is returned,
 * and no match or a storage failure gives null.
 */
package com.melnevo.service.resource.simulink;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.repository.history.match.name.PathByNameIndex;
import org.solmerio.engine.index.resource.SimulinkModelInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.simulink.ui.SimulinkBlockUIData;

/** Resolves paths of Simulink models for a given block. */
public class SimulinkModelResolver
		implements SimulinkBlockUIData.IModelResolver {

	private final CommitResolvingStorageSystem projectStorageSystem;

	private final HistoryAccessOption historyAccessOption;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * @param projectStorageSystem
	 *            the storage to access for looking up model paths.
	 */
	public SimulinkModelResolver(CommitResolvingStorageSystem projectStorageSystem,
			HistoryAccessOption historyAccessOption) {
		this.projectStorageSystem = projectStorageSystem;
		this.historyAccessOption = historyAccessOption;
	}

	@Override
	public String resolveModelPath(String modelName, String containedBlock, boolean isReferencedSubsystem) {
		try {
			List<String> uniformPaths;
			if (isReferencedSubsystem) {
				PathByNameIndex pathByNameIndex = projectStorageSystem.openProjectIndex(PathByNameIndex.class,
						historyAccessOption);
				// Looks up the model name with both the .slx and the .mdl extension, skips null
				// results for names that are not found and merges all paths of the entries that
				// are; for example, "ctrl" can match both ctrl.slx and ctrl.mdl.
				uniformPaths = pathByNameIndex.getValues(Arrays.asList(modelName + ".slx", modelName + ".mdl")).stream()
						.filter(Objects::nonNull).flatMap(pathEntry -> pathEntry.getAllPaths().stream())
						.collect(Collectors.toList());
			} else {
				SimulinkModelInfoIndex modelInfoIndex = projectStorageSystem.openProjectIndex(
						SimulinkModelInfoIndex.class, historyAccessOption);
				// For a block that is not a referenced subsystem, the block ID decides the
				// candidate paths and the model name is not used.
				uniformPaths = modelInfoIndex.getUniformPathsForBlockId(containedBlock);
			}

			if (uniformPaths.isEmpty()) {
				return null;
			}
			// With several candidates the first one in list order is used; the warning lists them
			// all so the ambiguity shows up in the log.
			if (uniformPaths.size() > 1) {
				LOGGER.warn(
						"Found multiple possible candidates for lookup of block reference " + containedBlock + ": "
								+ uniformPaths);
			}
			return uniformPaths.get(0);
		} catch (StorageException e) {
			// A storage failure is logged and returned as null, so the caller sees the same result
			// as for a model that could not be resolved.
			LOGGER.error("Failed to access storage for reference lookup of " + containedBlock, e);
			return null;
		}
	}
}
