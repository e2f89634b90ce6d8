package com.melnevo.index.testimpact;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the {@link TestMinimizationRequestOptions} of the test minimization jobs of a project by job id. */
@Index(name = TestMinimizationJobOptionsIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class TestMinimizationJobOptionsIndex extends SerializationBasedValueIndex<TestMinimizationRequestOptions>
		implements IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "test-minimization-job-options";

	/** Constructor. */
	public TestMinimizationJobOptionsIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the options of the job with the given id. If there are none, fails with forceExistence or returns
	 * <code>null</code> otherwise.
	 */
	public TestMinimizationRequestOptions getValue(String jobId, boolean forceExistence) throws StorageException {
		return getValues(List.of(jobId), forceExistence).get(0);
	}

	/** Returns the ones of the given job ids that have options stored. */
	public Set<String> getContainedKeys(List<String> jobIds) throws StorageException {
		return getValuesByKeys(jobIds).keySet();
	}
}
