package com.melnevo.service.testimpact.prioritization.strategies;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadChangedAsCoveredMethodsStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.LoadTestDurationStep;
import com.melnevo.service.testimpact.prioritization.preprocessing.PreprocessingStepManager;

/**
 * Like {@link AdditionalCoveragePerTimePrioritizationStrategy}, but takes as covered methods only the changed
 * methods each test is known to cover from its impact, so no testwise coverage is read.
 */
public class CheapAdditionalCoveragePerTimePrioritizationStrategy extends AdditionalCoveragePerTimePrioritizationStrategy {

	/** Creates a new prioritization strategy. */
	public CheapAdditionalCoveragePerTimePrioritizationStrategy(MinimizationProgressCallback progressCallback) {
		super(progressCallback);
	}

	@Override
	public void loadFurtherData(PreprocessingStepManager preprocessingStepManager, Set<PrioritizableTest> tests)
			throws StorageException {
		preprocessingStepManager.getStep(LoadChangedAsCoveredMethodsStep.class).execute(tests);
		preprocessingStepManager.getStep(LoadTestDurationStep.class).execute(tests);
	}
}
