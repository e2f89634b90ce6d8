package com.melnevo.service.testimpact.prioritization.strategies;

import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for all prioritization strategies.
 */
public abstract class TestPrioritizationStrategyBase implements ITestPrioritizationStrategy {

	/**
	 * Propagates progress information to the outside.
	 */
	protected final MinimizationProgressCallback progressCallback;

	/**
	 * @param progressCallback
	 *            Propagation point for progress information.
	 */
	protected TestPrioritizationStrategyBase(MinimizationProgressCallback progressCallback) {
		// Subclasses report progress through this callback. It is never replaced after
		// construction.
		this.progressCallback = progressCallback;
	}
	
	/**
	 * By default nothing is preloaded. Strategies whose scores need coverage or durations must
	 * override this to load them.
	 */
	@Override
	public void loadFurtherData(PreprocessingStepManager preprocessingStepManager,
			Set<PrioritizableTest> allTestsSelectedFromTestGaps) throws StorageException {
		// override if needed
	}

}
