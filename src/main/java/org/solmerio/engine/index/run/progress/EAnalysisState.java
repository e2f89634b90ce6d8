package org.solmerio.engine.index.run.progress;

import java.util.EnumSet;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Enumeration of analysis state of a branch.
 */
@ExportToTypeScript
@IndexValueClass
public enum EAnalysisState {

	/** Nothing has been analyzed yet. */
	INITIAL_ANALYSIS,

	/** Analyzing the history. */
	HISTORY_ANALYSIS,

	/** Running live analysis (no pending commits). */
	LIVE_ANALYSIS,

	/** Caught-up to live analysis with pending commits. */
	CATCHUP_LIVE_ANALYSIS,

	/** Analysis after a rollback of a live (or caught-up live) analysis. */
	ROLLBACK_ANALYSIS;

	/** States in which analysis is performed and that are there in-between - not the start or end state. */
	public static final EnumSet<EAnalysisState> INTERMEDIATE_ANALYSIS_STATES = EnumSet.of(HISTORY_ANALYSIS,
			ROLLBACK_ANALYSIS, CATCHUP_LIVE_ANALYSIS);

	/** Returns the state a branch or project is in after a rollback, given its state before the rollback. */
	public static EAnalysisState getAnalysisStateAfterRollback(EAnalysisState preRollbackState) {
		// Live states map to rollback analysis. A branch already in rollback analysis that is
		// rolled back again stays in rollback analysis.
		if (preRollbackState == EAnalysisState.LIVE_ANALYSIS || preRollbackState == EAnalysisState.CATCHUP_LIVE_ANALYSIS
				|| preRollbackState == EAnalysisState.ROLLBACK_ANALYSIS) {
			return EAnalysisState.ROLLBACK_ANALYSIS;
		}
		// INITIAL and HISTORY both map here, so a rollback never yields INITIAL_ANALYSIS.
		return EAnalysisState.HISTORY_ANALYSIS;
	}
}
