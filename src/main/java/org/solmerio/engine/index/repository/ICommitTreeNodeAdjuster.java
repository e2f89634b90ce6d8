package org.solmerio.engine.index.repository;

import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Strategy that sets adjusted timestamps on commit tree nodes. Implementations choose which nodes
 * get adjusted and how.
 */
public interface ICommitTreeNodeAdjuster {

	/**
	 * Decides on new timestamps for the given commit tree. For all commit tree nodes in the given list that have been
	 * adjusted, the {@link CommitTreeNode#getAdjustedTimestamp()} must be filled.
	 * 
	 * @param nodes The commit tree nodes for which timestamps should be adjusted
	 * @throws StorageException In case of index errors
	 */
	void adjustTimestamps(List<CommitTreeNode> nodes) throws StorageException;

	/**
	 * Sorts the given nodes in "adjustment order", i.e. a |parent -> child| DAG-order.
	 * 
	 * @param nodes the nodes to sort
	 * @return the sorted list of nodes. In the resulting order, parents always appear in the list before their children
	 *         nodes.
	 * @throws AssertionError
	 *             if any of the given nodes are not in {@link ECommitTreeNodeState#UNPROCESSED} state.
	 */
	static List<CommitTreeNode> sortNodesInAdjustmentOrder(Collection<CommitTreeNode> nodes) {
		for (CommitTreeNode node : nodes) {
			// Callers must filter to UNPROCESSED first; other states fail instead of being
			// skipped. The message is built only when the check fails.
			CCSMAssert.isTrue(node.getState() == ECommitTreeNodeState.UNPROCESSED,
					() -> "Encountered node for timestamp readjustment which isn't in state "
							+ ECommitTreeNodeState.UNPROCESSED + ":" + node);
		}

		// No cycles are expected among the given nodes.
		return CollectionUtils.bottomSortNoCyclesExpected(nodes, CommitTreeNode::getParents);
	}
}
