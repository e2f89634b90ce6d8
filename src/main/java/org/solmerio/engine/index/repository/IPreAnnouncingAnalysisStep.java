package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.core.step.IAnalysisStep;

/**
 * An {@link IAnalysisStep} that opts in to being pre-announced.
 * 
 */
public interface IPreAnnouncingAnalysisStep extends IAnalysisStep {

	// Marker interface
}
