package org.solmerio.engine.index.tests;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.PartitionedIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The test executions that the latest analyzed commit added, changed or removed, by partition and test execution
 * path. A removed execution has no result.
 */
@Index(name = TestExecutionDeltaIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.BRANCHED }, valueClasses = PartitionAndTestExecutionResult.class)
public class TestExecutionDeltaIndex extends PartitionedIndexBase<PartitionAndTestExecutionResult>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-execution-delta";

	/** Initialises the index with the specified store. This constructor is must be present for an index. */
	public TestExecutionDeltaIndex(IStore store) {
		super(store);
	}

	/** Removes the delta of the previous commit. */
	public void clear() throws StorageException {
		store.removeByPrefix(new byte[0]);
	}
}
