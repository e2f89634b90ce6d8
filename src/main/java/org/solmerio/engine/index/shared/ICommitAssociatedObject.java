package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Object that can be associated to a commit in the version history.
 */
@IndexValueClass(containedInBackup = true)
public interface ICommitAssociatedObject extends Comparable<ICommitAssociatedObject> {

	/** Returns the associated commit. */
	CommitDescriptor getCommit();

	/** Sets the associated commit. */
	void setCommit(CommitDescriptor commit);

	/** Returns the associated timestamp. */
	long getTimestamp();

}
