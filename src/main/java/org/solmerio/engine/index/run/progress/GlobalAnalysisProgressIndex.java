/*
 * Declares a global, not per-project, index named "analysis-progress" that keeps compressed
 * RevisionAnalysisProgress and BranchAnalysisStateBase values, with all of its behavior inherited
 * from AnalysisProgressIndexBase.
 */
package org.solmerio.engine.index.run.progress;

import org.solmerio.engine.index.run.progress.branch_analysis_state.BranchAnalysisStateBase;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index for storing global analysis progress information. */
@Index(name = "analysis-progress", options = EStorageOption.COMPRESSED, valueClasses = {
		RevisionAnalysisProgress.class, BranchAnalysisStateBase.class })
public class GlobalAnalysisProgressIndex extends AnalysisProgressIndexBase implements IGlobalIndex {

	// Passes the store straight to the base class and does no other setup.
	public GlobalAnalysisProgressIndex(IStore store) {
		super(store);
	}

}
