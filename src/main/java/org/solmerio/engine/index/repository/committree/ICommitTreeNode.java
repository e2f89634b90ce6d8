package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.OptionalLong;

import org.solmerio.engine.index.shared.CommitDescriptor;

/** Read access to a node of an {@link ICommitTree}, i.e. a single commit of a repository. */
public interface ICommitTreeNode {

	/** Returns the revision of this node. */
	CommitTreeRevision getRevision();

	/** Returns the name of the branch of this node. */
	default String getBranchName() {
		return getRevision().getBranchName();
	}

	/** Returns the processing state. */
	ECommitTreeNodeState getState();

	/** Copies the processing state of the given node to this node. */
	void copyState(ICommitTreeNode other);

	/** Returns the original (repository) timestamp of the commit. */
	long getOriginalTimestamp();

	/** Returns the adjusted timestamp; empty if the node has not been adjusted yet. */
	OptionalLong getAdjustedTimestamp();

	/** Returns the commit descriptor built from the branch and the adjusted timestamp. */
	CommitDescriptor getAdjustedCommitDescriptor();

	/** Returns the revisions of the parents, the first parent first. */
	List<CommitTreeRevision> getParentRevisions();

	/**
	 * Returns the nearest processed ancestors, i.e. the parents, where empty or skipped parents are
	 * replaced by their own non-empty parents.
	 */
	List<? extends ICommitTreeNode> getNonEmptyParents();
}
