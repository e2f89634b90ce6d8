package org.solmerio.engine.index.tests;

import java.util.Map;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * An index for the execution histories of test cases.
 */
@Index(name = TestExecutionHistoryIndex.INDEX_NAME, options = { EStorageOption.BRANCHED, EStorageOption.COMPRESSED, EStorageOption.COMMIT_ISOLATED })
public class TestExecutionHistoryIndex extends KeyedObjectIndexBase<TestHistoryEntry> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "test-execution-history";

	/** Used to extract the key for {@link TestHistoryEntry}. */
	private static final IKeyedObjectDescriber<TestHistoryEntry> DESCRIBER = new TestDescriber();

	/** Initialises the index with the specified store. This constructor is must be present for an index. */
	public TestExecutionHistoryIndex(IStore store) {
		// All index instances share one describer. performRollback has an empty body, so a
		// rollback leaves existing history entries in place.
		super(store, DESCRIBER);
	}

	/** Stores the entry as the latest execution of its test. */
	public void storeEntry(TestHistoryEntry entry) throws StorageException {
		store.putWithString(DESCRIBER.getKey(entry), StorageUtils.serialize(entry));
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) {
		// intentionally does nothing
	}
}
