package org.solmerio.engine.index.repository;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTree;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

/**
 * Utility methods for implementing clever {@link RepositoryChangeRetrieverBase}
 * s.
 */
public class RepositoryChangeRetrieverUtils {

	/** {@link Logger} instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Extracts the resulting commit (i.e. the commit to enter into the index
	 * database) for the given commitTreeNode, adds information on schedulable
	 * commits (resulting from the current tree) and persists the commitTree.
	 * If the node carries an injected parent, it is added to the parent commits.
	 */
	public static <X extends Exception> RichCommitDescriptor extractResultCommitAndPersist(
			CommitTreeNode commitTreeNode, IChangeRetrieverCommitTree commitTree,
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster, Predicate<CommitTreeNode> skipOracle,
			FunctionWithException<ICommitTree, Boolean, X> expandCommitTree, int pollingIntervalSeconds)
			throws StorageException, X {

		// Expansion is throttled by the polling interval and is only attempted when this node is
		// the newest contained one on its branch or nothing is left to schedule or in flight.
		// Otherwise the tree would run dry after this commit.
		if (!commitTree.wasExpandedWithinTimespan(pollingIntervalSeconds)
				&& (isLastNodeOnBranch(commitTreeNode, commitTree) || isTreeExhausted(commitTree))) {
			LOGGER.debug("Performing commit tree expansion during extractResultCommitAndPersist");
			expandCommitTree(commitTree, expandCommitTree);
			// Nodes added by the expansion need adjusted timestamps before schedulable commits are
			// extracted from the tree below.
			commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
		}

		List<CommitDescriptor> schedulingHints = new ArrayList<>();
		List<CommitDescriptor> schedulingPreAnnouncements = new ArrayList<>();
		// Both lists are output parameters. This runs after a possible expansion so that newly
		// added nodes can show up as hints or pre-announcements.
		commitTree.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements, skipOracle);

		// Parents are reported by their adjusted descriptors. An injected parent is appended after
		// the regular non-empty parents.
		List<CommitDescriptor> parentCommits = CollectionUtils.map(commitTreeNode.getNonEmptyParents(),
				CommitTreeNode::getAdjustedCommitDescriptor);
		if (commitTreeNode.getInjectedParent() != null) {
			parentCommits.add(commitTreeNode.getInjectedParent());
		}
		// Persisting here stores the scheduling state updated by
		// extractAndUpdateSchedulableCommits and any expansion done above.
		commitTree.persist();
		RichCommitDescriptor resultCommit = new RichCommitDescriptor(commitTreeNode.getAdjustedCommitDescriptor(),
				parentCommits, schedulingHints, schedulingPreAnnouncements);

		validateCommit(resultCommit);
		LOGGER.debug("Resulting commit is " + resultCommit + " with hints " + resultCommit.getSchedulingHints());
		return resultCommit;
	}

	/**
	 * Expands the commit tree passed as parameter by using
	 * expandCommitTreeFunction and updates the lastExpanded timestamp for it.
	 * The lastExpanded timestamp is an Epoch value in milliseconds. When no
	 * commits were expanded the lastExpanded timestamp is reset.
	 * 
	 */
	public static <X extends Exception> void expandCommitTree(IChangeRetrieverCommitTree commitTree,
			FunctionWithException<ICommitTree, Boolean, X> expandCommitTree) throws X {
		// Note that the expandCommitTree function needs to be called first
		// because the returned value actually signifies the success of the
		// operation.
		if (expandCommitTree.apply(commitTree)) {
			commitTree.setLastExpanded(Instant.now().toEpochMilli());
		} else {
			commitTree.resetLastExpandedTimestamp();
		}
	}

	/**
	 * Returns true if the tree does not have any schedulable or scheduled nodes.
	 */
	private static boolean isTreeExhausted(IChangeRetrieverCommitTree commitTree) {
		// A tree counts as exhausted only when it has neither schedulable nor scheduled nodes.
		return !commitTree.hasSchedulableNodes() && !commitTree.hasScheduledNodes();
	}

	/**
	 * Returns true if {@code commitTreeNode} is the most recent commit of the
	 * respective branch currently contained within the commit tree.
	 */
	private static boolean isLastNodeOnBranch(CommitTreeNode commitTreeNode, IChangeRetrieverCommitTree commitTree) {
		Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(commitTreeNode);
		// If the branch has no contained revision, the node is not treated as the last one, so
		// this condition never triggers an expansion.
		if (latestRevision.isEmpty()) {
			return false;
		}

		// Only the revision strings are compared, not branch or timestamp.
		return latestRevision.get().equals(commitTreeNode.getRevision().getRevision());
	}

	/** Does sanity checks on {@link RichCommitDescriptor} */
	private static void validateCommit(RichCommitDescriptor commit) {
		for (CommitDescriptor parent : commit.getParentCommits()) {
			CCSMAssert.isFalse(parent.equals(commit), "Commit may not be its own parent!");
		}
	}

	/**
	 * Resets the commit tree so that extractNextCommitTreeNode can retrieve
	 * inputCommit again. Rollback algorithm uses this method to repair state for
	 * reruns.
	 */
	public static void resetCommitTree(CommitDescriptor originalInputCommit, CommitTreeIndex commitTreeIndex,
			UUID rollbackId) throws StorageException, RepositoryNeedsRollbackException {
		// Without an input commit, nothing is touched, including the last-expanded timestamp and
		// the persisted tree.
		if (originalInputCommit == null) {
			// When the scheduling was not triggered by a single directly
			// scheduled initial commit then the scheduler does not track the
			// input commit and we can exit without taking any action to reset
			// state.
			return;
		}

		CommitTree commitTree = commitTreeIndex.loadTree();
		// Only a node still marked as scheduled for this adjusted commit is reset. The lookup
		// passes the rollback id.
		if (commitTree.hasScheduledAdjustedCommit(originalInputCommit)) {
			CommitTreeNode scheduledNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(originalInputCommit,
					rollbackId);
			scheduledNode.resetScheduledNode();
		}
		// The expansion timestamp is reset even if no scheduled node was found, and the tree is
		// persisted either way.
		commitTree.resetLastExpandedTimestamp();
		commitTree.persist();
	}

	/**
	 * Determines the node to extract using the following algorithm:
	 *
	 * 1. If <code>inputCommit</code> != null look for a matching
	 * {@link CommitTreeNode} that is marked as scheduled.
	 * 
	 * If found return that node.
	 *
	 * If no scheduled {@link CommitTreeNode} can be found the algorithm will
	 * fall through to path 2 but also log the error state.
	 *
	 * 2. Otherwise perform a regular node retrieval based on graph traversal of
	 * scheduable nodes.
	 */
	public static <X extends Exception> CommitTreeNode extractNextCommitTreeNode(IChangeRetrieverCommitTree commitTree,
			CommitDescriptor inputCommit, FunctionWithException<ICommitTree, Boolean, X> expandCommitTree,
			ICommitTreeNodeAdjuster commitTreeNodeAdjuster, int pollingIntervalSeconds)
			throws X, StorageException, RepositoryNeedsRollbackException {

		CommitTreeNode commitTreeNode = null;
		if (inputCommit != null) {
			// Direct scheduling is matched against adjusted descriptors, the same form handed out
			// in scheduling hints.
			commitTreeNode = commitTree.findScheduledNodeByAdjustedCommitDescriptor(inputCommit);

			if (commitTreeNode == null) {
				LOGGER.error(
						"Had direct scheduling of commit {} for which no scheduled node exists in commit tree. Falling back to finding another node that can be scheduled.",
						inputCommit);
			} else if (commitTreeNode.getState() != ECommitTreeNodeState.SCHEDULED) {
				// A node that exists but is no longer SCHEDULED forces a rollback of its branch to
				// just before the input commit. For example, a commit at timestamp 5000 rolls the
				// branch back to 4999.
				String message = "Had direct scheduling of commit " + inputCommit
						+ " which is not in state SCHEDULED.";
				LOGGER.error(() -> message + " Performing rollback to restore valid state.");
				throw new RepositoryNeedsRollbackException(message,
						Map.of(inputCommit.getBranchName(), inputCommit.getTimestamp() - 1));
			}
		}

		if (commitTreeNode == null) {
			LOGGER.debug("No scheduled node found, searching for schedulable node");
			// This is the fallback both when no input commit was given and when no scheduled node
			// matched it.
			commitTreeNode = commitTree.getNextSchedulableNode();
			// The tree is expanded only if nothing is schedulable and no expansion happened within
			// the polling interval. Otherwise null is returned without expanding.
			if (commitTreeNode == null && !commitTree.wasExpandedWithinTimespan(pollingIntervalSeconds)) {
				LOGGER.debug("No schedulable node found, expanding commit tree");
				expandCommitTree(commitTree, expandCommitTree);
				commitTreeNodeAdjuster.adjustTimestamps(commitTree.getAllRawNodes());
				commitTreeNode = commitTree.getNextSchedulableNode();

				// The tree is persisted whether or not a node was found after expansion, so the
				// expansion and timestamp adjustments are kept.
				commitTree.persist();
			}

		}
		LOGGER.debug("Selected commit tree node: " + commitTreeNode);
		// This may be null when nothing can be scheduled.
		return commitTreeNode;
	}

	/**
	 * Determine non empty parents for the given commitTreeNode including
	 * inherited fork info.
	 * 
	 * Inherited fork info refers to the case where the branch being processed was
	 * branched from a different branch. In this case we add information on the fork
	 * as a synthetic parent to the commit. It should be noted that we do not pick
	 * up the parent information from this method if the repository connection
	 * says that fork information should not be inherited.
	 */
	public static List<? extends ICommitTreeNode> determineNonEmptyParentsIncludingForkInformation(
			ICommitTreeNode commitTreeNode, IRepositoryConnection repositoryConnection,
			CommitDescriptorIndex commitDescriptorIndex, BranchRenamingCommitTreeFacade branchRenamingFacade)
			throws StorageException {
		List<? extends ICommitTreeNode> nonEmptyParents = commitTreeNode.getNonEmptyParents();
		if (nonEmptyParents.isEmpty()) {
			LOGGER.debug("No non empty parents for commit revision " + commitTreeNode.getRevision()
					+ " found, all parent revisions for the commit are the following"
					+ commitTreeNode.getParentRevisions());
		}

		// at the moment this algorithm only looks for information from inherited
		// forks, if this is not wanted the connection is used to set a flag
		if (nonEmptyParents.isEmpty() && repositoryConnection.shouldInheritForkInformation()) {
			// A synthetic fork parent is looked up only for nodes without any non-empty parent.
			nonEmptyParents = determineParentsFromInheritedForkInformation(commitTreeNode.getRevision().getBranchName(),
					commitDescriptorIndex, branchRenamingFacade);
		}
		return nonEmptyParents;
	}

	private static List<ICommitTreeNode> determineParentsFromInheritedForkInformation(String currentBranchName,
			CommitDescriptorIndex commitDescriptorIndex, BranchRenamingCommitTreeFacade branchRenamingFacade)
			throws StorageException {
		List<ParentedCommitDescriptor> allNodesOnBranch = commitDescriptorIndex.getCommitsForBranch(currentBranchName);
		if (allNodesOnBranch.isEmpty()) {
			return Collections.emptyList();
		}
		// Element 0 of the branch's commits is taken as the commit that started the branch.
		ParentedCommitDescriptor firstCommitOnBranch = allNodesOnBranch.get(0);
		// A branch whose first commit has no parent was not forked, so no synthetic parent is
		// added.
		if (firstCommitOnBranch.getFirstParentCommit() == null) {
			return Collections.emptyList();
		}
		String otherBranchName = firstCommitOnBranch.getFirstParentCommit().getBranchName();
		// A first commit whose parent lies on the same branch contradicts the fork assumption and
		// is treated as an internal error.
		if (currentBranchName.equals(otherBranchName)) {
			throw new AssertionError("Expected first commit " + firstCommitOnBranch
					+ " to have a parent from a different branch, but both are on the same branch.");
		}
		// The fork point is the latest revision of the other branch before the parent's timestamp,
		// resolved through the renaming facade.
		Optional<String> latestRevision = branchRenamingFacade.resolveLatestRevisionBefore(otherBranchName,
				firstCommitOnBranch.getFirstParentCommit().getTimestamp());
		if (latestRevision.isEmpty()) {
			// may for example happen when the original branch had been deleted and thus
			// were no longer tracked when this branch was created
			return Collections.emptyList();
		}

		return Collections.singletonList(branchRenamingFacade.getNodeByRevision(
				new CommitTreeRevision(latestRevision.get(), otherBranchName)));

	}

	/**
	 * Determines the {@link RepositoryChangeSet} for the given
	 * {@link ICommitTreeNode} revision and its ancestor node using the given
	 * {@link IRepositoryConnection}.
	 * <p>
	 * If the connection does not support skipping and the first parent of the
	 * given node is not the ancestor node, the history is traversed transitively
	 * in order to create a complete {@link RepositoryChangeSet} for the given
	 * commit.
	 */
	public static @Nullable RepositoryChangeSet determineChangeSet(ICommitTreeNode originalNode,
			ICommitTreeNode ancestorNode, BranchRenamingCommitTreeFacade branchRenamingFacade,
			IRepositoryConnection repositoryConnection) throws RepositoryException {
		// It does not make sense to request a ChangeSet from this method
		// if the given node has no parents.
		if (!repositoryConnection.supportsSkipping() && originalNode.getParentRevisions().isEmpty()) {
			throw new RepositoryException("May not call this method for revision "
					+ originalNode.getRevision() + " without parents!");
		}
		// With skipping support, a single change set is requested across any gap. Otherwise this
		// happens only when the ancestor is the direct first parent. The parent list is non-empty
		// here because of the check above.
		if (repositoryConnection.supportsSkipping()
				|| originalNode.getParentRevisions().get(0).equals(ancestorNode.getRevision())) {
			// Branch names are translated back to their repository form before querying the
			// connection.
			return repositoryConnection.getChangeSet(branchRenamingFacade.unrenameBranch(originalNode),
					branchRenamingFacade.unrenameBranch(ancestorNode));
		}

		return collectChangeSetTransitively(originalNode, ancestorNode, branchRenamingFacade, repositoryConnection);
	}

	/**
	 * Collects all change sets by transitively traversing the history of the rich
	 * commit dag from the given node to the given ancestor node using the given
	 * repository connection.
	 *
	 * @see RepositoryChangeRetrieverUtils#determineChangeSet(ICommitTreeNode,
	 *      ICommitTreeNode, BranchRenamingCommitTreeFacade, IRepositoryConnection)
	 */
	private static @Nullable RepositoryChangeSet collectChangeSetTransitively(ICommitTreeNode originalNode,
			ICommitTreeNode ancestorNode, BranchRenamingCommitTreeFacade branchRenamingFacade,
			IRepositoryConnection repositoryConnection) throws RepositoryException {
		LOGGER.traceEntry(null, originalNode, ancestorNode);
		List<RepositoryChangeSet> changeSets = new ArrayList<>();
		ICommitTreeNode node = originalNode;
		// The ancestor is resolved through the facade so its revision is comparable with the
		// facade-resolved parents in the loop.
		ICommitTreeNode branchRenamingAncestorNode = branchRenamingFacade.getNodeByRevision(ancestorNode.getRevision());

		// safe-guard, but can only happen due to internal inconsistencies
		CCSMAssert.isNotNull(branchRenamingAncestorNode, "Failed to resolve ancestor node from " + ancestorNode);

		// Only first parents are followed. Other parents of merge commits are not traversed.
		while (!node.getRevision().equals(branchRenamingAncestorNode.getRevision())) {
			if (node.getParentRevisions().isEmpty()) {
				LOGGER.warn("Did not find expected parent " + ancestorNode.getRevision()
						+ " while traversing parent history of " + originalNode.getRevision());
				// Reaching a root without meeting the ancestor stops the walk, and the changes
				// collected so far are still returned.
				break;
			}
			ICommitTreeNode directParent = branchRenamingFacade.getNodeByRevision(node.getParentRevisions().get(0));

			// safe-guard, due to internal consistency?
			CCSMAssert.isNotNull(directParent, "Failed to resolve direct parent of " + node);

			RepositoryChangeSet localChange = repositoryConnection.getChangeSet(
					branchRenamingFacade.unrenameBranch(node), branchRenamingFacade.unrenameBranch(directParent));
			// Steps for which the connection reports no change set are skipped.
			if (localChange != null) {
				changeSets.add(localChange);
			}
			node = directParent;
		}
		if (changeSets.isEmpty()) {
			// The result is null when no step produced a change set.
			return LOGGER.traceExit((RepositoryChangeSet) null);
		}
		// Metadata comes from the first collected change set, which belongs to the original node.
		// The list is then reversed so changes are applied oldest first. For C→B→A with ancestor
		// A, the collected order is [C, B] and the applied order is [B, C].
		RepositoryChangeSet changeSet = changeSets.get(0).cloneWithoutChanges();
		Collections.reverse(changeSets);
		changeSets.forEach(changeSet::applyChanges);
		return LOGGER.traceExit(changeSet);
	}

}
