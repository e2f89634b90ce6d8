package org.solmerio.engine.index.repository.committree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A single commit in a {@link CommitTree}. Parents are stored by revision and resolved through the tree the node
 * belongs to.
 */
public class CommitTreeNode implements ICommitTreeNode, Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Marker for a missing adjusted timestamp. */
	private static final long NOT_ADJUSTED = Long.MIN_VALUE;

	/** The tree this node belongs to. */
	private final CommitTree tree;

	/** The revision. */
	private final CommitTreeRevision revision;

	/** The original timestamp of the commit. */
	private final long originalTimestamp;

	/** The adjusted timestamp or {@link #NOT_ADJUSTED}. */
	private long adjustedTimestamp = NOT_ADJUSTED;

	/** The revisions of the parents, first parent first. */
	private final List<CommitTreeRevision> parentRevisions;

	/** An additional parent commit outside this tree (may be null). */
	private final @Nullable CommitDescriptor injectedParent;

	/** The time (epoch milliseconds) at which the node was added to the tree. */
	private final long discoveryTimestamp;

	/** The processing state. */
	private ECommitTreeNodeState state = ECommitTreeNodeState.UNPROCESSED;

	/** Constructor. */
	/* package */ CommitTreeNode(CommitTree tree, CommitTreeRevision revision, long originalTimestamp,
			List<CommitTreeRevision> parentRevisions, @Nullable CommitDescriptor injectedParent) {
		this.tree = tree;
		this.revision = revision;
		this.originalTimestamp = originalTimestamp;
		this.parentRevisions = new ArrayList<>(parentRevisions);
		this.injectedParent = injectedParent;
		this.discoveryTimestamp = System.currentTimeMillis();
	}

	/** {@inheritDoc} */
	@Override
	public CommitTreeRevision getRevision() {
		return revision;
	}

	/** {@inheritDoc} */
	@Override
	public String getBranchName() {
		return revision.getBranchName();
	}

	/** {@inheritDoc} */
	@Override
	public ECommitTreeNodeState getState() {
		return state;
	}

	/** {@inheritDoc} */
	@Override
	public void copyState(ICommitTreeNode other) {
		state = other.getState();
	}

	/** {@inheritDoc} */
	@Override
	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	/** {@inheritDoc} */
	@Override
	public OptionalLong getAdjustedTimestamp() {
		if (adjustedTimestamp == NOT_ADJUSTED) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(adjustedTimestamp);
	}

	/** Sets the adjusted timestamp. */
	public void setAdjusted(long adjustedTimestamp) {
		this.adjustedTimestamp = adjustedTimestamp;
	}

	/** Removes the adjusted timestamp. */
	/* package */ void resetAdjusted() {
		adjustedTimestamp = NOT_ADJUSTED;
	}

	/** {@inheritDoc} */
	@Override
	public CommitDescriptor getAdjustedCommitDescriptor() {
		return new CommitDescriptor(getBranchName(), getAdjustedTimestamp().orElse(originalTimestamp));
	}

	/** Returns the time (epoch milliseconds) at which the node was added to its tree. */
	public long getDiscoveryTimestamp() {
		return discoveryTimestamp;
	}

	/** Returns the additional parent commit outside this tree, or <code>null</code>. */
	public @Nullable CommitDescriptor getInjectedParent() {
		return injectedParent;
	}

	/** {@inheritDoc} */
	@Override
	public List<CommitTreeRevision> getParentRevisions() {
		return Collections.unmodifiableList(parentRevisions);
	}

	/** Returns the parent nodes contained in the tree, first parent first. */
	public List<CommitTreeNode> getParents() {
		List<CommitTreeNode> parents = new ArrayList<>(parentRevisions.size());
		for (CommitTreeRevision parentRevision : parentRevisions) {
			CommitTreeNode parent = tree.getNodeByRevision(parentRevision);
			if (parent != null) {
				parents.add(parent);
			}
		}
		return parents;
	}

	/** Returns whether one of the parents lies on another branch. */
	public boolean hasParentOnOtherBranch() {
		return parentRevisions.stream().anyMatch(parent -> !parent.getBranchName().equals(getBranchName()));
	}

	/** {@inheritDoc} */
	@Override
	public List<CommitTreeNode> getNonEmptyParents() {
		List<CommitTreeNode> candidates = new ArrayList<>();
		Set<CommitTreeRevision> seen = new HashSet<>();
		collectNonEmptyAncestors(this, candidates, seen);
		List<CommitTreeNode> reduced = eliminateTransitivelyDependentCommits(candidates, getBranchName(), getParents());
		List<CommitTreeNode> result = recoverFromMultipleParentsFromSameBranch(reduced);
		ensureSameBranchIsFirstParent(result, getBranchName());
		return result;
	}

	/** Adds the nearest processed ancestors of the given node to the result, walking past empty and skipped nodes. */
	private static void collectNonEmptyAncestors(CommitTreeNode node, List<CommitTreeNode> result,
			Set<CommitTreeRevision> seen) {
		for (CommitTreeNode parent : node.getParents()) {
			if (!seen.add(parent.getRevision())) {
				continue;
			}
			if (parent.getState() == ECommitTreeNodeState.EMPTY || parent.getState() == ECommitTreeNodeState.SKIPPED) {
				collectNonEmptyAncestors(parent, result, seen);
			} else if (parent.getState() == ECommitTreeNodeState.PROCESSED) {
				result.add(parent);
			}
		}
	}

	/** Marks the node as processed. */
	public void setProcessed() {
		state = ECommitTreeNodeState.PROCESSED;
	}

	/** Marks the node as empty (processed without changes). */
	public void setEmpty() {
		state = ECommitTreeNodeState.EMPTY;
	}

	/** Marks the node as scheduled. */
	public void setScheduled() {
		state = ECommitTreeNodeState.SCHEDULED;
	}

	/** Marks the node as skipped. */
	public void setSkipped() {
		state = ECommitTreeNodeState.SKIPPED;
	}

	/** Puts a scheduled node back to unprocessed, so that it is handed out again. */
	public void resetScheduledNode() {
		CCSMAssert.isTrue(state == ECommitTreeNodeState.SCHEDULED, () -> "Node is not scheduled: " + this);
		state = ECommitTreeNodeState.UNPROCESSED;
	}

	/**
	 * Removes those of the given nodes that are ancestors of another of the given nodes. The remaining nodes keep
	 * the order of the original parents they descend from; the branch name only serves to describe the context.
	 */
	public static List<CommitTreeNode> eliminateTransitivelyDependentCommits(List<CommitTreeNode> nodes,
			String branchName, List<CommitTreeNode> originalParents) {
		Set<CommitTreeRevision> ancestorsOfOthers = new HashSet<>();
		for (CommitTreeNode node : nodes) {
			collectAncestors(node, ancestorsOfOthers);
		}
		List<CommitTreeNode> result = new ArrayList<>();
		for (CommitTreeNode node : nodes) {
			if (!ancestorsOfOthers.contains(node.getRevision()) && !result.contains(node)) {
				result.add(node);
			}
		}
		List<CommitTreeRevision> parentOrder = originalParents.stream().map(CommitTreeNode::getRevision).toList();
		Map<CommitTreeRevision, Integer> positions = new HashMap<>();
		for (int i = originalParents.size() - 1; i >= 0; i--) {
			Set<CommitTreeRevision> reachable = new HashSet<>();
			collectAncestors(originalParents.get(i), reachable);
			for (CommitTreeRevision ancestor : reachable) {
				positions.put(ancestor, i);
			}
		}
		for (int i = originalParents.size() - 1; i >= 0; i--) {
			positions.put(parentOrder.get(i), i);
		}
		result.sort((a, b) -> Integer.compare(positions.getOrDefault(a.getRevision(), orderIndex(a, parentOrder)),
				positions.getOrDefault(b.getRevision(), orderIndex(b, parentOrder))));
		return result;
	}

	/** Returns the position of the node among the original parents (nodes not among them go last). */
	private static int orderIndex(CommitTreeNode node, List<CommitTreeRevision> parentOrder) {
		int index = parentOrder.indexOf(node.getRevision());
		if (index < 0) {
			return parentOrder.size();
		}
		return index;
	}

	/** Adds all (transitive) ancestors of the given node, but not the node itself. */
	private static void collectAncestors(CommitTreeNode node, Set<CommitTreeRevision> ancestors) {
		List<CommitTreeNode> pending = new ArrayList<>(node.getParents());
		while (!pending.isEmpty()) {
			CommitTreeNode current = pending.remove(pending.size() - 1);
			if (ancestors.add(current.getRevision())) {
				pending.addAll(current.getParents());
			}
		}
	}

	/**
	 * If several of the given nodes lie on the same branch, only the newest of them (by original timestamp) is
	 * kept, at the position of the first of them.
	 */
	public static List<CommitTreeNode> recoverFromMultipleParentsFromSameBranch(List<CommitTreeNode> nodes) {
		Map<String, CommitTreeNode> newestByBranch = new LinkedHashMap<>();
		for (CommitTreeNode node : nodes) {
			newestByBranch.merge(node.getBranchName(), node,
					(existing, other) -> other.getOriginalTimestamp() > existing.getOriginalTimestamp() ? other
							: existing);
		}
		return new ArrayList<>(newestByBranch.values());
	}

	/** Moves the first node on the given branch to the front of the (modifiable) list. */
	public static void ensureSameBranchIsFirstParent(List<CommitTreeNode> nodes, String branchName) {
		for (int i = 0; i < nodes.size(); i++) {
			if (nodes.get(i).getBranchName().equals(branchName)) {
				if (i > 0) {
					nodes.add(0, nodes.remove(i));
				}
				return;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return revision + "@" + originalTimestamp + "(" + getAdjustedTimestamp() + ", " + state + ")";
	}
}
