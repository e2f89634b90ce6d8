package com.melnevo.index.testimpact;

import java.util.List;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the {@link TestMinimizationJobRun}s of a project by their id. */
@Index(name = TestMinimizationJobsIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class TestMinimizationJobsIndex extends SerializationBasedValueIndex<TestMinimizationJobRun>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "test-minimization-jobs";

	/** Constructor. */
	public TestMinimizationJobsIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the job with the given id. If there is none, fails with forceExistence or returns
	 * <code>null</code> otherwise.
	 */
	public TestMinimizationJobRun getValue(String jobId, boolean forceExistence) throws StorageException {
		return getValues(List.of(jobId), forceExistence).get(0);
	}
}
