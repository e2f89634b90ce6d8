/*
 * Loads, through the data retriever, the methods each given test covers and stores them on that
 * test, replacing its earlier covered methods.
 */
package com.melnevo.service.testimpact.prioritization.preprocessing;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

/** Loads all methods each test covers according to the testwise coverage. */
public class LoadAllCoveredMethodsStep extends TestPrioritizationPreprocessingStepBase {

	public LoadAllCoveredMethodsStep(TiaDataRetriever dataRetriever) {
		super(dataRetriever);
	}

	@Override
	public void execute(Set<PrioritizableTest> testSet) throws StorageException {
		// Copying the set into a list fixes an order, so each per-test result from the retriever
		// can be paired with its test by position.
		List<PrioritizableTest> tests = new ArrayList<>(testSet);
		CollectionUtils.forEach(tests, new ArrayList<>(dataRetriever.getCoveredMethodsPerTest(tests)),
				PrioritizableTest::setCoveredMethods);
	}
}
