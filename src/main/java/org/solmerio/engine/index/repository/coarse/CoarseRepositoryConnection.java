package org.solmerio.engine.index.repository.coarse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.repository.AdjustAllCommits;
import org.solmerio.engine.index.repository.AdjustAllCommitsToOriginalTimestamp;
import org.solmerio.engine.index.repository.ICommitTreeNodeAdjuster;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.RepositoryChangeSet;
import org.solmerio.engine.index.repository.RepositoryNeedsRollbackException;
import org.solmerio.engine.index.repository.TimestampAdjustmentIndex;
import org.solmerio.engine.index.repository.coarse.CommitGranularityConfiguration.BranchCommitGranularityConfiguration;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * A wrapper around a {@link IRepositoryConnection} that returns only revisions
 * with a certain granularity, i.e., filters for points in time and possibly
 * aggregates the changes of multiple commits into one. All operations are
 * delegated to the underlying connection, but the commit trees it returns are
 * translated.
 */
public class CoarseRepositoryConnection implements IRepositoryConnection {

	/** Aggregate commit prefix */
	public static final String AGGREGATE_COMMIT = "Aggregate commit";

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** The underlying connection */
	private final IRepositoryConnection underlyingConnection;

	/** Granularity configuration */
	private final CommitGranularityConfiguration granularityConfiguration;

	/** Detailed tree */
	private final CommitTree detailedTree;

	/** Constructor. */
	private CoarseRepositoryConnection(IRepositoryConnection underlyingConnection,
			CommitGranularityConfiguration granularityConfiguration, CommitTree detailedTree) {
		this.underlyingConnection = underlyingConnection;
		this.granularityConfiguration = granularityConfiguration;
		this.detailedTree = detailedTree;
	}

	/** Create a coarse connection if configured. */
	public static IRepositoryConnection createCoarseRepositoryConnectionIfConfigured(
			IRepositoryConnection underlyingConnection, MetaIndex projectMetaIndex, CommitTreeIndex commitTreeIndex)
			throws StorageException {
		CommitGranularityConfiguration granularityConfiguration = projectMetaIndex
				.getValue(CommitGranularityConfiguration.class);

		// Without a configuration, or when all commits are wanted, no wrapper is created.
		if (granularityConfiguration == null || granularityConfiguration.isAllCommits()) {
			return underlyingConnection;
		}

		return new CoarseRepositoryConnection(underlyingConnection, granularityConfiguration,
				commitTreeIndex.loadDetailedTree());
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultBranchName() throws RepositoryException {
		return underlyingConnection.getDefaultBranchName();
	}

	/** {@inheritDoc} */
	@Override
	public String getLocationDescription() throws RepositoryException {
		// The prefix marks the location as the coarse view of the underlying one.
		return "Coarse:" + underlyingConnection.getLocationDescription();
	}

	/** {@inheritDoc} */
	@Override
	public boolean expandCommitTree(ICommitTree reducedTree) throws RepositoryException {
		// The reduced tree's node states are pushed into the detailed tree before expansion, so
		// the underlying connection sees them.
		copyNodeStates(reducedTree, detailedTree);

		boolean expansionResult = underlyingConnection.expandCommitTree(detailedTree);
		// The initial commit of a new branch is not preserved on this path.
		applyGranularityTransformation(detailedTree, reducedTree, granularityConfiguration, false,
				getTimestampAdjuster());

		return expansionResult;
	}

	/**
	 * Copies the states from the source nodes to the corresponding target nodes,
	 * if such a target node exists and its state differs.
	 */
	private static void copyNodeStates(ICommitTree sourceTree, CommitTree targetTree) {
		// Source nodes with no counterpart in the target are skipped, and equal states are not
		// copied.
		for (ICommitTreeNode sourceNode : sourceTree.getAllNodes()) {
			ICommitTreeNode targetNode = targetTree.getNodeByRevision(sourceNode.getRevision());

			if (targetNode == null) {
				continue;
			}

			if (sourceNode.getState() != targetNode.getState()) {
				targetNode.copyState(sourceNode);
			}
		}
	}

	/**
	 * Applies the granularity transformation to the given detailed source
	 * tree, and inserts the resulting nodes to the given sparse target tree.
	 * <p>
	 * The timestamps of all commit nodes in the detailed source tree are updated ({@link ICommitTreeNode#getAdjustedTimestamp()})
	 * and the source tree is persisted.
	 *
	 * @throws RepositoryException
	 *             if the target tree does not match the source, indicating that the source tree has unexpectedly changed,
	 *             or if persisting the source tree fails.
	 */
	public static void applyGranularityTransformation(CommitTree detailedSourceTree, ICommitTree sparseTargetTree,
			CommitGranularityConfiguration granularityConfiguration, boolean preserveInitialCommit,
			ICommitTreeNodeAdjuster timestampAdjuster) throws RepositoryException {
		List<CommitTreeNode> allSourceNodes = detailedSourceTree.getAllNodes();

		try {
			// Timestamps are adjusted and persisted before the consistency check and before any
			// bucketing, because both read the adjusted timestamps.
			timestampAdjuster.adjustTimestamps(allSourceNodes);
			detailedSourceTree.persist();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}

		// Throws if the sparse tree holds revisions that are no longer in the detailed tree;
		// nothing is added in that case.
		checkConsistency(detailedSourceTree, sparseTargetTree);

		List<CommitTreeNode> nodesToAdd = new ArrayList<>();
		Map<String, List<CommitTreeNode>> sourceNodesByBranch = allSourceNodes.stream()
				.collect(Collectors.groupingBy(CommitTreeNode::getBranchName));
		sourceNodesByBranch.forEach((branchName, nodesOnBranch) -> {
			Optional<BranchCommitGranularityConfiguration> branchConfiguration = granularityConfiguration
					.getBranchGranularityConfiguration(branchName);

			// Branches without a configuration contribute no nodes.
			if (branchConfiguration.isPresent()) {
				determineNodesToAddForBranch(sparseTargetTree, branchName, nodesOnBranch, branchConfiguration.get(),
						granularityConfiguration, nodesToAdd, preserveInitialCommit);
			}

		});

		insertNewAggregateNodes(sparseTargetTree, nodesToAdd);
		// Only branches that are live in the detailed tree and known in the sparse tree stay live.
		sparseTargetTree.setLiveBranchNames(CollectionUtils.intersectionSet(detailedSourceTree.getLiveBranchNames(),
				sparseTargetTree.getAllKnownBranchNames()));
	}

	/** Returns the correct timestamp adjuster */
	private ICommitTreeNodeAdjuster getTimestampAdjuster() {
		// A fresh in-memory index is built per call, so no adjustment state carries over between
		// calls.
		TimestampAdjustmentIndex timestampAdjustmentIndex = createInMemoryTimestampAdjustmentIndex();
		// Non-code repositories use the original-timestamp adjuster; code repositories adjust all
		// commits.
		if (!underlyingConnection.isCodeRepository()) {
			return new AdjustAllCommitsToOriginalTimestamp(timestampAdjustmentIndex);
		}
		return new AdjustAllCommits(timestampAdjustmentIndex);
	}

	/**
	 * Creates a timestamp adjustment index that is only kept in memory.
	 */
	public static TimestampAdjustmentIndex createInMemoryTimestampAdjustmentIndex() {
		return new TimestampAdjustmentIndex(new InMemoryStore());
	}

	/**
	 * Compute the nodes that should be added to the reduced tree after the latest commit on the branch that is contained
	 * in the reduced tree. If requested and nothing else is to be added for a branch that does not contain any commits
	 * in the reduced tree yet, the first commit on that branch will be added to the reduced tree. Thereby the branch is
	 * visible on the correct branching point and future commits can be attached properly.
	 *
	 * @param branchConfiguration
	 *            the branch commit granularity configuration
	 * @param nodesToAdd
	 *            the list to which nodes that should be added will be collected
	 * @param preserveInitialCommit
	 *            whether the initial commit should be always be considered if sourceNodesOnBranch is not empty
	 */
	private static void determineNodesToAddForBranch(ICommitTree reducedTree, String branchName, List<CommitTreeNode> sourceNodesOnBranch,
			BranchCommitGranularityConfiguration branchConfiguration,
			CommitGranularityConfiguration granularityConfiguration, List<CommitTreeNode> nodesToAdd, boolean preserveInitialCommit) {
		// nodesOnBranch come in arbitrary order from the tree, so we sort them by date
		sourceNodesOnBranch.sort(Comparator.comparingLong(node -> node.getAdjustedTimestamp().getAsLong()));

		Optional<String> latestKnownRevision =
				reducedTree.getLatestContainedRevisionForBranch(branchName);

		// skip nodes that are "before" or the same commit as latestKnownRevision
		// either already contained in the destination tree or older than our starting node
		int start = 0;
		if (latestKnownRevision.isPresent()) {
			// Matched by revision string. If the revision is not in this branch's list, start ends
			// past the end and no node of this branch is considered.
			while (start < sourceNodesOnBranch.size() && !sourceNodesOnBranch.get(start).getRevision().getRevision().equals(latestKnownRevision.get())) {
				start++;
			}
			start++;
		}

		int nodesToAddSizeBefore = nodesToAdd.size();
		Map<String, CommitTreeNode> sourceNodesByBucket = new HashMap<>();
		for (int i = start; i < sourceNodesOnBranch.size(); i++) {
			CommitTreeNode sourceNode = sourceNodesOnBranch.get(i);
			long timestamp = sourceNode.getAdjustedTimestamp().getAsLong();
			int periodicitySeconds = branchConfiguration.getPeriodicitySeconds(granularityConfiguration.determinePeriodicityIndex(timestamp));

			// -1 drops the node, 0 keeps every node unchanged, and any other value aggregates
			// nodes per time bucket.
			if (periodicitySeconds == -1) {
				// the node should be ignored
				continue;
			}
			if (periodicitySeconds == 0) {
				// node should be processed and added to the index
				nodesToAdd.add(sourceNode);
			} else {
				// node will be part of an aggregate commit
				// the latest node of each bucket represents the bucket
				String bucket = periodicitySeconds + "_" + (timestamp / 1000) / periodicitySeconds;
				sourceNodesByBucket.put(bucket, sourceNode);
			}
		}
		// HashMap order is arbitrary; insertNewAggregateNodes sorts the nodes again.
		nodesToAdd.addAll(sourceNodesByBucket.values());

		// nodesToAdd is shared by all branches, so only nodes added for this branch are considered.
		if (nodesToAdd.size() == nodesToAddSizeBefore && latestKnownRevision.isEmpty() && preserveInitialCommit && !sourceNodesOnBranch.isEmpty()) {
			// if we found no commits to add and no commits on this branch exist, then add the first commit
			// so that the branch is visible on the correct branching topology and future commits can be attached properly
			nodesToAdd.add(sourceNodesOnBranch.get(0));
		}
	}

	/** Insert all (sorted) new nodes with the correct creation parents into the reduced tree. */
	private static void insertNewAggregateNodes(ICommitTree reducedTree, List<CommitTreeNode> nodesToAdd) {
		// Sorting by timestamp puts earlier nodes into reducedRevisions before later nodes look up
		// their parents.
		nodesToAdd.sort(Comparator.comparingLong(node -> node.getAdjustedTimestamp().getAsLong()));
		Set<CommitTreeRevision> reducedRevisions = CollectionUtils.mapToSet(reducedTree.getAllNodes(), ICommitTreeNode::getRevision);
		for (CommitTreeNode sourceNode : nodesToAdd) {
			// The parents are the nearest detailed ancestors that already exist in the coarse
			// tree, not the direct detailed parents.
			List<CommitTreeRevision> parentRevisions = determineParentRevisions(sourceNode, reducedRevisions);
			reducedTree.addNode(sourceNode.getRevision(), sourceNode.getAdjustedTimestamp().getAsLong(),
					parentRevisions, CCSMAssert::fail, sourceNode.getInjectedParent());
			// The set must be kept up-to-date as subsequent nodes depend on newly added nodes.
			reducedRevisions.add(sourceNode.getRevision());
		}
	}

	/**
	 * @return the revisions of the nearest ancestors of the given detailed node that are already contained in the
	 * coarse tree. Transitively dependent commits are eliminated and a parent on the same branch is put first.
	 */
	private static List<CommitTreeRevision> determineParentRevisions(CommitTreeNode detailedNode,
			Set<CommitTreeRevision> reducedRevisions) {
		List<CommitTreeNode> processedParents = new ArrayList<>();
		Deque<CommitTreeNode> nodesToProcess = new LinkedList<>(detailedNode.getParents());
		Set<CommitTreeNode> seen = new IdentityHashSet<>(detailedNode.getParents());

		while (!nodesToProcess.isEmpty()) {
			CommitTreeNode current = nodesToProcess.poll();

			if (reducedRevisions.contains(current.getRevision())) {
				processedParents.add(current);
			} else {
				// Pushing onto the front of the deque reverses order, so the parents are reversed
				// first to keep the first parent at the head. The walk is depth-first along first
				// parents, and seen::add drops nodes already queued, compared by identity.
				CollectionUtils.reverse(current.getParents()).stream()
					.filter(seen::add)
					.forEach(nodesToProcess::push);
			}
		}

		// Only ancestors already in the coarse tree reach this point; redundant ones are removed
		// and the same-branch parent is put first.
		List<CommitTreeNode> reducedParents = CommitTreeNode
				.eliminateTransitivelyDependentCommits(processedParents, detailedNode.getBranchName(), detailedNode.getParents());
		List<CommitTreeNode> nonEmptyParents = CommitTreeNode.recoverFromMultipleParentsFromSameBranch(reducedParents);
		CommitTreeNode.ensureSameBranchIsFirstParent(nonEmptyParents, detailedNode.getBranchName());
		return CollectionUtils.map(nonEmptyParents, ICommitTreeNode::getRevision);
	}

	/**
	 * Verifies that the target is a subset of the revisions in the source.
	 * <p>
	 * If this is not the case, for each affected branch, the timestamp just before the earliest commit missing in the
	 * source is reported for the rollback.
	 *
	 * @throws RepositoryNeedsRollbackException if the target contains commits that are not in the source
	 */
	private static void checkConsistency(ICommitTree sourceTree, ICommitTree targetTree) throws RepositoryNeedsRollbackException {
		Map<String, Long> rollbackMap = new HashMap<>();
		for (ICommitTreeNode node : targetTree.getAllNodes()) {
			// If this commit is not part of the source, we need to consider rolling back
			if (sourceTree.getNodeByRevision(node.getRevision()) == null) {
				// For every branch, we need to determine the latest timestamp that is still consistent
				rollbackMap.merge(node.getRevision().getBranchName(), node.getAdjustedTimestamp().getAsLong() - 1, Math::min);
			}
		}

		if (!rollbackMap.isEmpty()) {
			throw new RepositoryNeedsRollbackException("Detected inconsistency between coarse and underlying commit trees!", rollbackMap);
		}
	}

	/** {@inheritDoc} */
	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		// With fork information inherited, change sets come straight from the underlying
		// connection without aggregation.
		if (underlyingConnection.shouldInheritForkInformation()) {
			return underlyingConnection.getChangeSet(revision, parentRevision);
		}

		ICommitTreeNode detailedNode = detailedTree.getNodeByRevision(revision);
		Pair<String, String> authorAndCommitMessage = getAuthorAndCommitMessage(revision,
				Collections.singletonList(parentRevision));
		RepositoryChangeSet result = new RepositoryChangeSet(revision.getRevision(), revision.getBranchName(),
				detailedNode.getAdjustedTimestamp().getAsLong(), authorAndCommitMessage.getFirst(),
				authorAndCommitMessage.getSecond(), new IncludeExcludeAntPatternSupport(), 0);

		List<RepositoryChangeSet> detailedChangeSets = new ArrayList<>();
		// One underlying change set per detailed pair between the revision and its parent, oldest
		// first, so applying them in order replays history.
		traverseDetailedNodesToTargetRevision(detailedNode, parentRevision, (currentNode, currentParent) -> detailedChangeSets
				.add(underlyingConnection.getChangeSet(currentNode.getRevision(), currentParent.getRevision())));

		for (RepositoryChangeSet detailedChangeSet : detailedChangeSets) {
			if (detailedChangeSet == null) {
				LOGGER.error(
						"Received `null` as changeset. We never expect this to happen here. " +
						"We are trying to calculate the changeset between " + revision + " and its parent " + parentRevision + ". " +
						"Bailing out and treating this commit as empty.");
				// A single null change set makes the whole aggregate null.
				return null;
			}
			result.applyChanges(detailedChangeSet);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean shouldInheritForkInformation() {
		return underlyingConnection.shouldInheritForkInformation();
	}

	/**
	 * Visits consecutive pairs of the detailed nodes between the provided start node and the provided
	 * target revision.
	 */
	private <X extends Exception> void traverseDetailedNodesToTargetRevision(ICommitTreeNode detailedStartNode,
			CommitTreeRevision targetRevision,
			CollectionUtils.BiConsumerWithException<ICommitTreeNode, ICommitTreeNode, X> visitorForNodeAndParent) throws X {
		ICommitTreeNode detailedParent = detailedTree.getNodeByRevision(targetRevision);
		Map<ICommitTreeNode, ICommitTreeNode> pathPredecessor = new IdentityHashMap<>();
		Queue<ICommitTreeNode> pendingNodes = new LinkedList<>();
		Set<ICommitTreeNode> seenNodes = new IdentityHashSet<>();

		pendingNodes.add(detailedStartNode);
		seenNodes.add(detailedStartNode);
		// Breadth-first search from the start node towards older nodes; it stops as soon as the
		// target has a predecessor. The start node itself is never a key, so a target equal to the
		// start node counts as not found.
		while (!pendingNodes.isEmpty() && !pathPredecessor.containsKey(detailedParent)) {
			ICommitTreeNode currentNode = pendingNodes.poll();

			for (CommitTreeRevision parentRevision : currentNode.getParentRevisions()) {
				ICommitTreeNode parent = detailedTree.getNodeByRevision(parentRevision);

				if (!seenNodes.add(parent)) {
					continue;
				}

				pathPredecessor.put(parent, currentNode);
				pendingNodes.add(parent);
			}
		}

		// Without a path, only the start node and its first parent are visited.
		if (!pathPredecessor.containsKey(detailedParent)) {
			handlePathNotFound(detailedStartNode, targetRevision, visitorForNodeAndParent);
			return;
		}

		ICommitTreeNode predecessor;
		// Walks from the target back to the start node, so pairs are visited oldest first, each as
		// (child, parent).
		for (ICommitTreeNode currentNode = detailedParent; currentNode != detailedStartNode; currentNode = predecessor) {
			predecessor = pathPredecessor.get(currentNode);
			visitorForNodeAndParent.accept(predecessor, currentNode);
		}
	}

	/** Logs the missing path and visits at most the start node and its first parent. */
	private <X extends Exception> void handlePathNotFound(ICommitTreeNode detailedStartNode,
			CommitTreeRevision targetRevision,
			CollectionUtils.BiConsumerWithException<ICommitTreeNode, ICommitTreeNode, X> visitorForNodeAndParent) throws X {
		LOGGER.error("Did not find a path between " + detailedStartNode.getRevision() + " and " + targetRevision
				+ ". This could lead to incorrect results!");
		// We try at least to consider changes between the start and one of its parents for the changeset.
		if (!detailedStartNode.getParentRevisions().isEmpty()) {
			visitorForNodeAndParent.accept(detailedStartNode,
					detailedTree.getNodeByRevision(detailedStartNode.getParentRevisions().get(0)));
		}
	}

	/** {@inheritDoc} */
	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) throws RepositoryException {
		ICommitTreeNode detailedNode = detailedTree.getNodeByRevision(revision);
		Optional<BranchCommitGranularityConfiguration> branchConfiguration = granularityConfiguration
				.getBranchGranularityConfiguration(revision.getBranchName());

		// Unconfigured branches and commits without parents keep their own author and message.
		if (branchConfiguration.isEmpty() || parentRevisions.isEmpty()) {
			return underlyingConnection.getAuthorAndCommitMessage(revision, parentRevisions);
		}

		long timestamp = detailedNode.getAdjustedTimestamp().getAsLong();
		int periodicity = branchConfiguration.get().getPeriodicitySeconds(
				granularityConfiguration.determinePeriodicityIndex(timestamp));

		// Periodicity 0 means the commit was kept individually.
		if (periodicity == 0) {
			return underlyingConnection.getAuthorAndCommitMessage(revision, parentRevisions);
		}

		if (underlyingConnection.shouldInheritForkInformation()) {
			Pair<String, String> base = underlyingConnection.getAuthorAndCommitMessage(revision, parentRevisions);
			// Only the first parent is named in the message.
			return Pair.createPair(base.getFirst(),
					base.getSecond() + " (diffing against " + parentRevisions.get(0) + ")");
		}

		Pair<Integer, Long> nodeCountAndOldestTimestamp = determineNodeCountAndOldestTimestamp(
				detailedNode, parentRevisions.get(0));

		// A single commit keeps its own author and message instead of an aggregate text.
		if (nodeCountAndOldestTimestamp.getFirst() == 1) {
			return underlyingConnection.getAuthorAndCommitMessage(revision, parentRevisions);
		}
		String aggregatedCommitsDetails = getAggregatedCommitsDetails(
				detailedTree.getNodeByRevision(revision) , parentRevisions.get(0));

		// The text reads "Aggregate commit of 3 commits between <oldest> and <newest>" followed by
		// the per-commit details.
		return Pair.createPair("Melnevo import",
				AGGREGATE_COMMIT + " of " + nodeCountAndOldestTimestamp.getFirst() +
				" commits between " + DateTimeUtils.getUiFormattedDateString(nodeCountAndOldestTimestamp.getSecond()) +
				" and " + DateTimeUtils.getUiFormattedDateString(timestamp)
				+ aggregatedCommitsDetails);
	}

	/**
	 * @return the count of the nodes between the provided detailed node and the provided parent revisions and the
	 * smallest timestamp of the nodes. The first value is never smaller to 1. The second value can be at most the
	 * timestamp of detailedNode.
	 */
	private Pair<Integer, Long> determineNodeCountAndOldestTimestamp(ICommitTreeNode detailedNode,
			CommitTreeRevision parentRevision) {
		List<Long> timestamps = new ArrayList<>();
		// Each visited pair adds the child's timestamp, so the count is the commits from the start
		// node (inclusive) to the parent (exclusive). For C -> B -> A with parent A, the pairs (B,
		// A) and (C, B) give 2 and the older of B and C.
		traverseDetailedNodesToTargetRevision(detailedNode, parentRevision,
				(currentNode, currentParent) -> timestamps.add(currentNode.getAdjustedTimestamp().getAsLong()));
		// No pair was visited, so the node is counted as a single commit at its own timestamp.
		if (timestamps.isEmpty()) {
			return Pair.createPair(1, detailedNode.getAdjustedTimestamp().getAsLong());
		}
		return Pair.createPair(timestamps.size(), Collections.min(timestamps));
	}

	/**
	 * Returns revision, author and commit message of each aggregated commit, joined with "##" before each commit
	 * and "$$" between the details.
	 */
	private String getAggregatedCommitsDetails(ICommitTreeNode detailedNode,
			CommitTreeRevision parentRevision) throws RepositoryException {
		List<Pair<String, Pair<String, String>>> visitedNodes = new ArrayList<>();
		traverseDetailedNodesToTargetRevision(detailedNode, parentRevision,
				(currentNode, currentParent) -> visitedNodes.add(Pair.createPair(currentNode.getRevision().getRevision(),
						underlyingConnection.getAuthorAndCommitMessage(currentNode.getRevision(),
								Collections.singletonList(currentParent.getRevision())))));

		StringBuilder aggregatedCommitsDetails = new StringBuilder();
		for (Pair<String, Pair<String, String>> node : visitedNodes) {
			// Each commit is appended as "##revision$$author$$message", so three commits give
			// three "##" blocks in visit order.
			String nextCommitMarker = "##";
			String nextDetailMarker = "$$";

			aggregatedCommitsDetails.append(nextCommitMarker);
			String revision = node.getFirst();
			aggregatedCommitsDetails.append(revision);
			aggregatedCommitsDetails.append(nextDetailMarker);
			String author = node.getSecond().getFirst();
			aggregatedCommitsDetails.append(author);
			aggregatedCommitsDetails.append(nextDetailMarker);
			String commitMessage = node.getSecond().getSecond();
			aggregatedCommitsDetails.append(commitMessage);
		}

		return aggregatedCommitsDetails.toString();
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
		return underlyingConnection.crawl(revision);
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getContent(List<String> paths, CommitTreeRevision revision) throws RepositoryException {
		return underlyingConnection.getContent(paths, revision);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isIncluded(String path) {
		return underlyingConnection.isIncluded(path);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isTestCode(String path) {
		return underlyingConnection.isTestCode(path);
	}

	/** {@inheritDoc} */
	@Override
	public String getConnectionIdentifier() {
		return underlyingConnection.getConnectionIdentifier();
	}

	/** {@inheritDoc} */
	@Override
	public void close() throws RepositoryException {
		underlyingConnection.close();
	}

	/** {@inheritDoc} */
	@Override
	public int getPollingIntervalSeconds() {
		return underlyingConnection.getPollingIntervalSeconds();
	}

	/** {@inheritDoc} */
	@Override
	public boolean isCodeRepository() {
		return underlyingConnection.isCodeRepository();
	}

	/** {@inheritDoc} */
	@Override
	public String getEmail(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		return underlyingConnection.getEmail(revision, parentRevisions);
	}

	/** {@inheritDoc} */
	@Override
	public boolean supportsSkipping() {
		return underlyingConnection.supportsSkipping();
	}

}
