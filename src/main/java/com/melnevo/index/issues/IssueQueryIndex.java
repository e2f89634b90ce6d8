package com.melnevo.index.issues;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Holds the stored issue queries of a project by their name. Storing or removing a query records the time of the
 * change.
 */
@Index(name = IssueQueryIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.NO_ROLLBACK })
public class IssueQueryIndex extends ChangeTrackingValueIndexBase<StoredQueryDescriptor> implements IProjectIndex {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "issue-queries";

	/** Constructor. */
	public IssueQueryIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, StoredQueryDescriptor value) throws StorageException {
		super.setValue(key, value);
		setLastChangeTimestamp(DateTimeUtils.millisNow());
	}

	/** {@inheritDoc} */
	@Override
	public void removeValue(String key) throws StorageException {
		super.removeValue(key);
		setLastChangeTimestamp(DateTimeUtils.millisNow());
	}
}
