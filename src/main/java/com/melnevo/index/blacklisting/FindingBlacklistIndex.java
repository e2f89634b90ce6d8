package com.melnevo.index.blacklisting;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;

/** Historized index of the blacklisted (tolerated or false positive) findings by finding ID. */
@Index(name = FindingBlacklistIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.BACKUP }, valueClasses = FindingBlacklistInfo.class)
public class FindingBlacklistIndex extends ChangeTrackingValueIndexBase<FindingBlacklistInfo>
		implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "finding-blacklist";

	/** Constructor. */
	public FindingBlacklistIndex(IStore store) {
		super(store);
	}

	/**
	 * Applies the events of the blacklist commit and records its time as the last change. An added info records the
	 * user of its event and the commit's time as who blacklisted the finding when.
	 */
	public void applyCommit(FindingBlacklistCommit commit) throws StorageException {
		for (FindingBlacklistEvent event : commit.getEvents()) {
			if (event.getType() == FindingBlacklistEvent.EEventType.ADDED) {
				FindingBlacklistInfo info = event.getBlacklistInfo();
				setValue(event.getFindingId(), new FindingBlacklistInfo(event.getFindingId(),
						commit.getCommit().getTimestamp(), event.getUsername(), info.getRationale(), info.getType()));
			} else {
				removeValue(event.getFindingId());
			}
		}
		setLastChangeTimestamp(commit.getCommit().getTimestamp());
	}
}
