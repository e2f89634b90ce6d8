package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** The operations of a commit tree that the change retriever uses to schedule and process commits. */
public interface IChangeRetrieverCommitTree extends ICommitTree {

	/** Returns all nodes of the tree with their concrete type. */
	List<CommitTreeNode> getAllRawNodes();

	/** Returns whether the tree was expanded within the last given number of seconds. */
	boolean wasExpandedWithinTimespan(int seconds);

	/** Stores the time of the last expansion (epoch milliseconds). */
	void setLastExpanded(long lastExpanded);

	/** Forgets the time of the last expansion, so the next request expands again. */
	void resetLastExpandedTimestamp();

	/** Returns whether any node could be scheduled now. */
	boolean hasSchedulableNodes();

	/** Returns whether any node is scheduled but not yet processed. */
	boolean hasScheduledNodes();

	/** Returns the revision of the newest node on the branch of the given node. */
	Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode node);

	/**
	 * Marks all nodes that can be scheduled now as scheduled and adds their adjusted commits to the scheduling
	 * hints. Nodes that must wait for their parents are added to the pre-announcements. Nodes for which the skip
	 * oracle answers <code>true</code> are skipped instead.
	 */
	void extractAndUpdateSchedulableCommits(List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements, Predicate<CommitTreeNode> skipOracle);

	/** Returns the oldest node that could be scheduled now, or <code>null</code>. */
	@Nullable
	CommitTreeNode getNextSchedulableNode();

	/** Returns the node whose adjusted commit is the given one, or <code>null</code>. */
	@Nullable
	CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit);

	/** Writes the tree to its index. */
	void persist() throws StorageException;

	/**
	 * Returns the scheduled node for the given adjusted commit.
	 *
	 * @throws RepositoryNeedsRollbackException
	 *             with the given rollback id if no scheduled node has this commit.
	 */
	default CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit, UUID rollbackId)
			throws RepositoryNeedsRollbackException {
		CommitTreeNode node = findScheduledNodeByAdjustedCommitDescriptor(commit);
		if (node == null || node.getState() != ECommitTreeNodeState.SCHEDULED) {
			throw new RepositoryNeedsRollbackException("No scheduled commit tree node for " + commit,
					Map.of(commit.getBranchName(), commit.getTimestamp() - 1), rollbackId);
		}
		return node;
	}
}
