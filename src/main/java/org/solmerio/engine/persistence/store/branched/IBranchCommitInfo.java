package org.solmerio.engine.persistence.store.branched;

/** Information about a commit of a branched store. */
public interface IBranchCommitInfo {

	/** Returns the name of the commit (see {@link BranchCommitInfoBasedBranchingLayerBase#createCommitName}). */
	byte[] getCommitName();

	/** Returns the name of the parent commit or <code>null</code> for a root commit. */
	byte[] getParentCommitName();

	/** Returns the depth of the commit, counting from 1 at the root. */
	int getDepth();

	/** Returns the status. */
	ECommitStatus getStatus();

	/** Returns the branch of the commit. */
	String getBranchName();

	/** Returns the timestamp of the commit. */
	long getTimestamp();

	/** Returns a copy of this info with the given status. */
	IBranchCommitInfo cloneWithNewStatus(ECommitStatus status);
}
