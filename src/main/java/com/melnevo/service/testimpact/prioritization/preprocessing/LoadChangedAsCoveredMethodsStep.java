package com.melnevo.service.testimpact.prioritization.preprocessing;

import java.util.Set;

import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

/**
 * Takes the changed methods each test is known to cover from its impact as its covered methods, which needs no
 * coverage to be read.
 */
public class LoadChangedAsCoveredMethodsStep extends TestPrioritizationPreprocessingStepBase {

	public LoadChangedAsCoveredMethodsStep(TiaDataRetriever dataRetriever) {
		super(dataRetriever);
	}

	@Override
	public void execute(Set<PrioritizableTest> testSet) {
		for (PrioritizableTest test : testSet) {
			test.setCoveredMethods(test.getChangedMethods());
		}
	}
}
