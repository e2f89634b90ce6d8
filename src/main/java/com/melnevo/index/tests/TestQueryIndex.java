package com.melnevo.index.tests;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Holds the stored test queries of a project by their name, with the time of their last change. */
@Index(name = TestQueryIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class TestQueryIndex extends ChangeTrackingValueIndexBase<StoredQueryDescriptor> implements IProjectIndex {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "test-queries";

	/** Constructor. */
	public TestQueryIndex(IStore store) {
		super(store);
	}
}
