package org.solmerio.engine.index.repository.committree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Tests the scheduling and rollback rules of the {@link CommitTree}. */
class CommitTreeTest {

	/** The index holding the tree. */
	private final CommitTreeIndex index = new CommitTreeIndex(new InMemoryStore());

	/** Adds an adjusted node on branch "main" with the given parents (by timestamp). */
	private static CommitTreeNode addNode(CommitTree tree, long timestamp, long... parentTimestamps) {
		List<CommitTreeRevision> parents = new ArrayList<>();
		for (long parentTimestamp : parentTimestamps) {
			parents.add(revision(parentTimestamp));
		}
		tree.addNode(revision(timestamp), timestamp, parents, CCSMAssert::fail);
		CommitTreeNode node = tree.getNodeByRevision(revision(timestamp));
		node.setAdjusted(timestamp);
		return node;
	}

	/** Returns the revision of the node with the given timestamp. */
	private static CommitTreeRevision revision(long timestamp) {
		return new CommitTreeRevision("r" + timestamp, "main");
	}

	/**
	 * A child is scheduled only after its parent is done; skipped nodes count as done, and waiting nodes are
	 * pre-announced.
	 */
	@Test
	void schedulesNodesAfterTheirParents() throws Exception {
		CommitTree tree = index.loadTree();
		CommitTreeNode first = addNode(tree, 10);
		CommitTreeNode second = addNode(tree, 20, 10);
		addNode(tree, 30, 20);

		List<CommitDescriptor> hints = new ArrayList<>();
		List<CommitDescriptor> preAnnouncements = new ArrayList<>();
		tree.extractAndUpdateSchedulableCommits(hints, preAnnouncements, node -> node == second);
		assertEquals(List.of(new CommitDescriptor("main", 10)), hints);
		assertEquals(List.of(new CommitDescriptor("main", 20), new CommitDescriptor("main", 30)), preAnnouncements);
		assertEquals(ECommitTreeNodeState.SCHEDULED, first.getState());

		first.setProcessed();
		hints.clear();
		preAnnouncements.clear();
		tree.extractAndUpdateSchedulableCommits(hints, preAnnouncements, node -> node == second);
		assertEquals(ECommitTreeNodeState.SKIPPED, second.getState());
		assertEquals(List.of(new CommitDescriptor("main", 30)), hints);
		assertTrue(preAnnouncements.isEmpty());
	}

	/** The non-empty parents of a node are found past empty and skipped ancestors. */
	@Test
	void nonEmptyParentsSkipEmptyAncestors() throws Exception {
		CommitTree tree = index.loadTree();
		CommitTreeNode root = addNode(tree, 10);
		addNode(tree, 20, 10).setEmpty();
		addNode(tree, 30, 20).setSkipped();
		CommitTreeNode child = addNode(tree, 40, 30);
		root.setProcessed();

		assertEquals(List.of(root), child.getNonEmptyParents());
	}

	/** Past an empty first parent, its processed ancestor stays ahead of the second parent. */
	@Test
	void nonEmptyParentsKeepTheOrderOfTheParents() throws Exception {
		CommitTree tree = index.loadTree();
		CommitTreeRevision first = new CommitTreeRevision("a", "first");
		CommitTreeRevision empty = new CommitTreeRevision("b", "first");
		CommitTreeRevision second = new CommitTreeRevision("c", "second");
		tree.addNode(first, 10, List.of(), CCSMAssert::fail);
		tree.addNode(empty, 20, List.of(first), CCSMAssert::fail);
		tree.addNode(second, 15, List.of(), CCSMAssert::fail);
		tree.addNode(revision(30), 30, List.of(empty, second), CCSMAssert::fail);
		tree.getNodeByRevision(first).setProcessed();
		tree.getNodeByRevision(empty).setEmpty();
		tree.getNodeByRevision(second).setProcessed();

		assertEquals(List.of(tree.getNodeByRevision(first), tree.getNodeByRevision(second)),
				tree.getNodeByRevision(revision(30)).getNonEmptyParents());
	}

	/** A rollback removes the nodes after the timestamp and their descendants, and forces a new expansion. */
	@Test
	void rollbackRemovesLaterNodesAndDescendants() throws Exception {
		CommitTree tree = index.loadTree();
		addNode(tree, 10);
		addNode(tree, 20, 10);
		tree.addNode(new CommitTreeRevision("f25", "feature"), 25, List.of(revision(20)), CCSMAssert::fail);
		tree.setLastExpanded(System.currentTimeMillis());
		tree.persist();

		index.performRollback(Map.of("main", 15L), UUID.randomUUID());

		CommitTree rolledBack = index.loadTree();
		assertEquals(List.of(revision(10)),
				rolledBack.getAllNodes().stream().map(CommitTreeNode::getRevision).toList());
		assertTrue(rolledBack.isForceExpansionPending());
		assertNull(rolledBack.getNodeByRevision(new CommitTreeRevision("f25", "feature")));
		assertFalse(rolledBack.hasScheduledNodes());
	}
}
