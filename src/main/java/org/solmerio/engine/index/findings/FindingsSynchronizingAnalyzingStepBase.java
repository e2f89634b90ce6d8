package org.solmerio.engine.index.findings;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexCache;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Base class for analysis steps that analyze the changed source files (the delta of the "content" index) and
 * replace the findings of these files in their partition of the {@link FindingsIndex}.
 */
public abstract class FindingsSynchronizingAnalyzingStepBase extends AnalysisStepBase {

	/** The delta of the analyzed source files. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	/** The analyzed source files. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex contentIndex;

	/** The index the findings are written to. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private FindingsIndex findingsIndex;

	/** The schema of the enabled finding types. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingsSchemaIndex findingsSchemaIndex;

	/** Cache of the changed source files; created on first use. */
	private TokenElementIndexCache contentIndexCache;

	/** Returns the cache of the source files, which has the changed files loaded. */
	protected TokenElementIndexCache getContentIndexCache() throws StorageException {
		if (contentIndexCache == null) {
			contentIndexCache = new TokenElementIndexCache(contentIndex,
					UniformPathCompatibilityUtil.convertCollection(contentDelta.getAddedOrChangedKeysAsStrings()));
		}
		return contentIndexCache;
	}

	/**
	 * Replaces the findings of the partition for all files of the delta by the given findings (by uniform path):
	 * changed files without findings lose their old ones, and deleted files lose all of theirs.
	 */
	protected void synchronizeFindings(ListMap<String, IndexFinding> findings, String partition)
			throws StorageException {
		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		if (!deletedPaths.isEmpty()) {
			findingsIndex.removeFindingsForPartitionsAndPaths(partition, deletedPaths);
		}

		PairList<String, ArrayList<IndexFinding>> findingsByPath = new PairList<>();
		for (String uniformPath : contentDelta.getAddedOrChangedKeysAsStrings()) {
			findingsByPath.add(uniformPath, new ArrayList<>(findings.getCollectionOrEmpty(uniformPath)));
		}
		if (!findingsByPath.isEmpty()) {
			findingsIndex.setFindings(partition, findingsByPath, findingsSchemaIndex.getFindingsSchema());
		}
	}
}
