/*
 * Keeps the TypeIndex and the TypeDeltaIndex in step with content changes in
 * BasicTokenElementIndex. Deleted paths are first dropped from both. Each added or changed file
 * then has its types extracted by the extractor for its language, and both sets of new values are
 * written in one batch at the end. The delta value combines the type names with a hash of the
 * content, so it differs whenever either of them changes.
 */
package org.solmerio.engine.index.dependencies;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.dependencies.type.Type;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Fills the {@link TypeIndex} with the types that the {@link ITypeExtractor} of each changed file's language finds,
 * and the {@link TypeDeltaIndex} whose delta starts the {@link DependencySynchronizer} for these files.
 */
public class TypeIndexSynchronizer extends AnalysisStepBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Supplies the deleted keys and the added-or-changed keys of the content index.
	 */
	@DeltaSource(BasicTokenElementIndex.class)
	private KeyDelta contentDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BasicTokenElementIndex contentIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TypeIndex typeIndex;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private TypeDeltaIndex typeDeltaIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		if (!deletedPaths.isEmpty()) {
			typeIndex.removeValues(deletedPaths);
			typeDeltaIndex.removeEntries(deletedPaths);
		}
		List<String> changedPaths = contentDelta.getAddedOrChangedKeysAsStrings();
		// With no added or changed files, nothing beyond the deletions is read or written.
		if (changedPaths.isEmpty()) {
			return;
		}
		PairList<String, TypeInfo> types = new PairList<>();
		PairList<String, String> hashes = new PairList<>();
		for (BasicTokenElementInfo element : contentIndex.getTokenElements(changedPaths)) {
			if (element == null) {
				// A changed key with no stored element is skipped, and neither index is written
				// for it.
				continue;
			}
			String uniformPath = element.getUniformPath();
			try {
				List<Type> fileTypes = DependencyAnalysisFactory.createTypeExtractor(element.getLanguage())
						.extractTypes(uniformPath, element.getText(), element.getLanguage());
				// For types a.B and a.C and a text hash of 42, the delta value added below is
				// "[a.B, a.C]:42".
				TypeInfo typeInfo = new TypeInfo(fileTypes);
				types.add(uniformPath, typeInfo);
				// The content is part of the hash, so a changed file gets its dependencies anew.
				hashes.add(uniformPath, typeInfo.getTypeNames() + ":" + element.getText().hashCode());
			} catch (SolmeRioException e) {
				// After a failed extraction the file's earlier entries are removed from both
				// indexes, and the file is left out of the batch written below.
				LOGGER.warn("Could not extract the types of " + uniformPath + ": " + e.getMessage(), e);
				typeIndex.removeValues(Collections.singletonList(uniformPath));
				typeDeltaIndex.removeEntries(Collections.singletonList(uniformPath));
			}
		}
		// Both indexes are written only after the loop, so entries for all extracted files land
		// together.
		typeIndex.setValues(types);
		typeDeltaIndex.setEntries(hashes);
	}
}
