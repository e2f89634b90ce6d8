package com.melnevo.service.testimpact.prioritization.preprocessing;

import java.util.HashMap;
import java.util.Map;

/** Holds the preprocessing steps, one per class, for the strategies to run those they need. */
public class PreprocessingStepManager {

	/** The steps by class. */
	private final Map<Class<? extends TestPrioritizationPreprocessingStepBase>, TestPrioritizationPreprocessingStepBase> steps = new HashMap<>();

	/** Registers the step, replacing one of the same class. */
	public void registerStep(TestPrioritizationPreprocessingStepBase step) {
		steps.put(step.getClass(), step);
	}

	/** Returns the registered step of the class. */
	public <T extends TestPrioritizationPreprocessingStepBase> T getStep(Class<T> stepClass) {
		TestPrioritizationPreprocessingStepBase step = steps.get(stepClass);
		if (step == null) {
			throw new IllegalStateException("No preprocessing step " + stepClass.getSimpleName() + " registered");
		}
		return stepClass.cast(step);
	}
}
