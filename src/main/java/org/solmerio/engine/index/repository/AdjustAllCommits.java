package org.solmerio.engine.index.repository;

import java.util.List;

import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides default behavior for adjustment of commit timestamps by adjusting
 * all unprocessed commits via the {@link TimestampAdjustmentIndex}.
 */
public class AdjustAllCommits implements ICommitTreeNodeAdjuster {

	/**
	 * Protected so that subclasses can choose a different index operation in performAdjustment.
	 */
	protected final TimestampAdjustmentIndex timestampAdjustmentIndex;

	public AdjustAllCommits(TimestampAdjustmentIndex timestampAdjustmentIndex) {
		this.timestampAdjustmentIndex = timestampAdjustmentIndex;
	}

	@Override
	public void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException {
		// Only UNPROCESSED nodes may reach the sort, because the sort asserts that state.
		// Filtering must therefore come first.
		List<CommitTreeNode> nodesToAdjust = ICommitTreeNodeAdjuster.sortNodesInAdjustmentOrder(CollectionUtils.filter(nodes,
				node -> node.getState() == ECommitTreeNodeState.UNPROCESSED));
		// Overrides of filterNodesToAdjust receive nodes with parents before children, and should
		// keep that order.
		for (CommitTreeNode node : filterNodesToAdjust(nodesToAdjust)) {
			if (node.getAdjustedTimestamp().isPresent()) {
				// Skip nodes that have already been adjusted.
				continue;
			}
			// Nodes are adjusted one at a time, in parent-first order.
			performAdjustment(node);
		}
	}

	/**
	 * Query the adjustment from the index and store it.
	 */
	protected void performAdjustment(CommitTreeNode node) throws StorageException {
		// The index receives the node's original timestamp and decides the adjusted value.
		timestampAdjustmentIndex.adjustTimestamp(node.getOriginalTimestamp(), node);
	}

	/**
	 * Method to allow filtering nodes before performing adjustments.
	 */
	protected List<CommitTreeNode> filterNodesToAdjust(List<CommitTreeNode> nodesToAdjust) {
		// in base implementation we adjust all commits
		return nodesToAdjust;
	}

}
