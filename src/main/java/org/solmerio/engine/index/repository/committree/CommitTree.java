package org.solmerio.engine.index.repository.committree;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The commits of a repository as read so far, together with their processing state. The tree is loaded from and
 * persisted to its {@link CommitTreeIndex}.
 */
public class CommitTree implements IChangeRetrieverCommitTree, Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** Marker for "never expanded" or a reset expansion time. */
	private static final long NOT_EXPANDED = 0;

	/** The nodes by their revision, in insertion order. */
	private final Map<CommitTreeRevision, CommitTreeNode> nodes = new LinkedHashMap<>();

	/** The names of all branches that ever had nodes in this tree. */
	private final Set<String> knownBranchNames = new HashSet<>();

	/** The names of the branches currently alive in the repository. */
	private Set<String> liveBranchNames = new HashSet<>();

	/** The original (repository) names of the branches by their renamed names. */
	private final Map<String, String> originalBranchNames = new LinkedHashMap<>();

	/** The name of the default branch (may be null). */
	private String defaultBranchName;

	/** The time of the last complete expansion (epoch milliseconds) or {@link #NOT_EXPANDED}. */
	private long lastExpanded = NOT_EXPANDED;

	/** The index to persist to (not serialized). */
	private transient CommitTreeIndex index;

	/** Whether this is the detailed tree of the index. */
	private transient boolean detailed;

	/** Attaches the tree to the index it is persisted to. */
	/* package */ void attach(CommitTreeIndex index, boolean detailed) {
		this.index = index;
		this.detailed = detailed;
	}

	/** {@inheritDoc} */
	@Override
	public List<CommitTreeNode> getAllNodes() {
		return new ArrayList<>(nodes.values());
	}

	/** {@inheritDoc} */
	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		return getAllNodes();
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable CommitTreeNode getNodeByRevision(CommitTreeRevision revision) {
		return nodes.get(revision);
	}

	/** Returns the node of the given branch with the given adjusted timestamp, or <code>null</code>. */
	public @Nullable CommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long adjustedTimestamp) {
		for (CommitTreeNode node : nodes.values()) {
			if (node.getBranchName().equals(branchName) && node.getAdjustedTimestamp().isPresent()
					&& node.getAdjustedTimestamp().getAsLong() == adjustedTimestamp) {
				return node;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> missingParentHandler, @Nullable CommitDescriptor injectedParent) {
		if (nodes.containsKey(revision)) {
			return;
		}
		List<CommitTreeRevision> containedParents = new ArrayList<>();
		for (CommitTreeRevision parentRevision : parentRevisions) {
			if (nodes.containsKey(parentRevision)) {
				containedParents.add(parentRevision);
			} else {
				missingParentHandler.accept("Parent " + parentRevision + " of " + revision + " is not in the commit tree");
			}
		}
		nodes.put(revision, new CommitTreeNode(this, revision, timestamp, containedParents, injectedParent));
		knownBranchNames.add(revision.getBranchName());
	}

	/** Records the original name of a renamed branch. */
	/* package */ void putOriginalBranchName(String renamedBranchName, String originalBranchName) {
		originalBranchNames.put(renamedBranchName, originalBranchName);
	}

	/** Returns the original name of a renamed branch, or <code>null</code> if unknown. */
	/* package */ @Nullable
	String getOriginalBranchName(String renamedBranchName) {
		return originalBranchNames.get(renamedBranchName);
	}

	/** Returns the timestamp by which nodes are ordered: the adjusted one if present, else the original one. */
	private static long getOrderTimestamp(ICommitTreeNode node) {
		return node.getAdjustedTimestamp().orElse(node.getOriginalTimestamp());
	}

	/** Returns the nodes ordered by their timestamps. */
	private List<CommitTreeNode> getNodesInTimeOrder() {
		List<CommitTreeNode> result = getAllNodes();
		result.sort(Comparator.comparingLong(CommitTree::getOrderTimestamp));
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return nodes.values().stream().filter(node -> node.getBranchName().equals(branchName))
				.max(Comparator.comparingLong(CommitTree::getOrderTimestamp))
				.map(node -> node.getRevision().getRevision());
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode node) {
		return getLatestContainedRevisionForBranch(node.getBranchName());
	}

	/**
	 * Returns the revision of the newest node of the branch whose timestamp is not after the given one.
	 */
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		return nodes.values().stream()
				.filter(node -> node.getBranchName().equals(branchName) && getOrderTimestamp(node) <= timestamp)
				.max(Comparator.comparingLong(CommitTree::getOrderTimestamp))
				.map(node -> node.getRevision().getRevision());
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getLiveBranchNames() {
		return liveBranchNames;
	}

	/** {@inheritDoc} */
	@Override
	public void setLiveBranchNames(Set<String> liveBranchNames) {
		this.liveBranchNames = new HashSet<>(liveBranchNames);
	}

	/** Returns the names of all branches that ever had nodes in this tree. */
	public Set<String> getKnownBranchNames() {
		return knownBranchNames;
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getAllKnownBranchNames() {
		Set<String> result = new HashSet<>(knownBranchNames);
		result.addAll(liveBranchNames);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultBranchName() {
		return defaultBranchName;
	}

	/** Sets the name of the default branch. */
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	/** {@inheritDoc} */
	@Override
	public boolean wasExpandedWithinTimespan(int seconds) {
		return lastExpanded != NOT_EXPANDED && System.currentTimeMillis() - lastExpanded < seconds * 1000L;
	}

	/** {@inheritDoc} */
	@Override
	public void setLastExpanded(long lastExpanded) {
		this.lastExpanded = lastExpanded;
	}

	/** {@inheritDoc} */
	@Override
	public void resetLastExpandedTimestamp() {
		lastExpanded = NOT_EXPANDED;
	}

	/** Returns whether the tree must be expanded before it is used, i.e. no complete expansion is recorded. */
	public boolean isForceExpansionPending() {
		return lastExpanded == NOT_EXPANDED;
	}

	/** Returns whether all parents of the node are done. */
	private static boolean areParentsFinal(CommitTreeNode node) {
		return node.getParents().stream().allMatch(parent -> parent.getState().isFinal());
	}

	/** Returns whether the node may be scheduled now. */
	private static boolean isSchedulable(CommitTreeNode node) {
		return node.getState() == ECommitTreeNodeState.UNPROCESSED && node.getAdjustedTimestamp().isPresent()
				&& areParentsFinal(node);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasSchedulableNodes() {
		return getNextSchedulableNode() != null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasScheduledNodes() {
		return nodes.values().stream().anyMatch(node -> node.getState() == ECommitTreeNodeState.SCHEDULED);
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable CommitTreeNode getNextSchedulableNode() {
		for (CommitTreeNode node : getNodesInTimeOrder()) {
			if (isSchedulable(node)) {
				return node;
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void extractAndUpdateSchedulableCommits(List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements, Predicate<CommitTreeNode> skipOracle) {
		List<CommitTreeNode> nodesInTimeOrder = getNodesInTimeOrder();
		// Parents come before their children in time order, so skipping a parent in this pass lets its children
		// be considered in the same pass.
		for (CommitTreeNode node : nodesInTimeOrder) {
			if (!isSchedulable(node)) {
				continue;
			}
			if (skipOracle.test(node)) {
				node.setSkipped();
			} else {
				node.setScheduled();
				schedulingHints.add(node.getAdjustedCommitDescriptor());
			}
		}
		for (CommitTreeNode node : nodesInTimeOrder) {
			if (node.getState() == ECommitTreeNodeState.UNPROCESSED && node.getAdjustedTimestamp().isPresent()) {
				schedulingPreAnnouncements.add(node.getAdjustedCommitDescriptor());
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit) {
		return getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(), commit.getTimestamp());
	}

	/** Returns whether a scheduled node has the given adjusted commit. */
	public boolean hasScheduledAdjustedCommit(CommitDescriptor commit) {
		CommitTreeNode node = findScheduledNodeByAdjustedCommitDescriptor(commit);
		return node != null && node.getState() == ECommitTreeNodeState.SCHEDULED;
	}

	/**
	 * Removes all nodes of the given branches after the given timestamps, and all nodes descending from them.
	 * Nodes are compared by their adjusted timestamp, or their original one if they have not been adjusted.
	 *
	 * @return the number of removed nodes
	 */
	/* package */ int removeNodesAfter(Map<String, Long> timestampByBranch) {
		Set<CommitTreeRevision> removed = new HashSet<>();
		for (CommitTreeNode node : getNodesInTimeOrder()) {
			Long limit = timestampByBranch.get(node.getBranchName());
			boolean afterLimit = limit != null && getOrderTimestamp(node) > limit;
			boolean descendsFromRemoved = node.getParentRevisions().stream().anyMatch(removed::contains);
			if (afterLimit || descendsFromRemoved) {
				removed.add(node.getRevision());
			}
		}
		nodes.keySet().removeAll(removed);
		if (!removed.isEmpty()) {
			resetLastExpandedTimestamp();
		}
		return removed.size();
	}

	/** {@inheritDoc} */
	@Override
	public void persist() throws StorageException {
		index.storeTree(this, detailed);
	}

	/** Writes a readable description of all nodes, in time order. */
	public void dumpCommitTree(PrintWriter writer) {
		writer.println("Default branch: " + defaultBranchName);
		writer.println("Live branches: " + liveBranchNames);
		for (CommitTreeNode node : getNodesInTimeOrder()) {
			writer.println(node + " parents: " + node.getParentRevisions());
		}
	}
}
