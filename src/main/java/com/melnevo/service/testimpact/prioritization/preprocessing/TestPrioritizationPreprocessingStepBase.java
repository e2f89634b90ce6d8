package com.melnevo.service.testimpact.prioritization.preprocessing;

import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

/** Base class of the steps that load the data a prioritization strategy needs into the tests. */
public abstract class TestPrioritizationPreprocessingStepBase {

	/** Reads the data. */
	protected final TiaDataRetriever dataRetriever;

	/** Constructor. */
	protected TestPrioritizationPreprocessingStepBase(TiaDataRetriever dataRetriever) {
		this.dataRetriever = dataRetriever;
	}

	/** Loads the data into the given tests. */
	public abstract void execute(Set<PrioritizableTest> testSet) throws StorageException;
}
