package com.melnevo.index.issues;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Holds the current state of the issues imported from the issue trackers of a project. */
@Index(name = IssueIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class IssueIndex extends IssueIndexBase<MelnevoIssue> {

	/** Name of the index. Needs to be the same as the {@link Index#name()} above. */
	public static final String INDEX_NAME = "issues";

	/** Constructor. */
	public IssueIndex(IStore store) {
		super(store);
	}
}
