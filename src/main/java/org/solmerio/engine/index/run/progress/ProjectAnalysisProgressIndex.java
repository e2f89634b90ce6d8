/*
 * Declares the per-project counterpart of the global progress index, using the same
 * "analysis-progress" name and the same compressed value classes, and inheriting its reads and
 * writes from AnalysisProgressIndexBase. The only operation it adds is a clear that empties the
 * underlying store.
 */
package org.solmerio.engine.index.run.progress;

import org.solmerio.engine.index.run.progress.branch_analysis_state.BranchAnalysisStateBase;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Index for storing analysis progress information for one project. */
@Index(name = ProjectAnalysisProgressIndex.INDEX_NAME, options = EStorageOption.COMPRESSED, valueClasses = {
		RevisionAnalysisProgress.class, BranchAnalysisStateBase.class })
public class ProjectAnalysisProgressIndex extends AnalysisProgressIndexBase implements IProjectIndex {
	/** The name of this index. */
	public static final String INDEX_NAME = "analysis-progress";

	public ProjectAnalysisProgressIndex(IStore store) {
		super(store);
	}

	/** Clears the index. */
	public void clear() throws StorageException {
		// Clears through StorageUtils on the store field inherited from the base class, and any
		// StorageException it raises goes straight to the caller.
		StorageUtils.clearStore(store);
	}

}
