package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.pattern.StringTransformation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * A view on the {@link CommitTree} of a {@link CommitTreeIndex} that renames branches on the way in: nodes added
 * through the facade (by repository connections, with the repository's branch names) are stored under the renamed
 * (local) branch names. The original names are persisted with the tree, so they can be restored for the repository
 * connection ({@link #unrenameBranch(String)}). Methods taking a branch name accept both the original and the renamed
 * name.
 */
public class BranchRenamingCommitTreeFacade implements IChangeRetrieverCommitTree {

	/** The branch transformation. */
	private final StringTransformation branchTransformation;

	/** The wrapped tree. */
	private final CommitTree commitTree;

	/** Constructor. Loads the tree from the index. */
	public BranchRenamingCommitTreeFacade(StringTransformation branchTransformation, CommitTreeIndex commitTreeIndex)
			throws StorageException {
		this.branchTransformation = branchTransformation;
		this.commitTree = commitTreeIndex.loadTree();
	}

	/** Returns the local name of the given branch. */
	public String renameBranch(String branchName) {
		return branchTransformation.apply(branchName);
	}

	/** Returns the revision on the local name of its branch. */
	private CommitTreeRevision renameBranch(CommitTreeRevision revision) {
		return revision.withBranchName(renameBranch(revision.getBranchName()));
	}

	/** Returns the repository's name of the given (local) branch name. */
	public String unrenameBranch(String branchName) {
		String originalName = commitTree.getOriginalBranchName(branchName);
		if (originalName == null) {
			return branchName;
		}
		return originalName;
	}

	/** Returns the revision with the repository's name of its branch. */
	public CommitTreeRevision unrenameBranch(CommitTreeRevision revision) {
		return revision.withBranchName(unrenameBranch(revision.getBranchName()));
	}

	/** Returns the revision of the node with the repository's name of its branch. */
	public CommitTreeRevision unrenameBranch(ICommitTreeNode node) {
		return unrenameBranch(node.getRevision());
	}

	/** {@inheritDoc} */
	@Override
	public void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> missingParentHandler, @Nullable CommitDescriptor injectedParent) {
		CommitTreeRevision renamedRevision = renameBranch(revision);
		if (!renamedRevision.getBranchName().equals(revision.getBranchName())) {
			commitTree.putOriginalBranchName(renamedRevision.getBranchName(), revision.getBranchName());
		}
		commitTree.addNode(renamedRevision, timestamp, CollectionUtils.map(parentRevisions, this::renameBranch),
				missingParentHandler, injectedParent);
	}

	/** {@inheritDoc} */
	@Override
	public List<CommitTreeNode> getAllNodes() {
		return commitTree.getAllNodes();
	}

	/** {@inheritDoc} */
	@Override
	public List<CommitTreeNode> getAllRawNodes() {
		return commitTree.getAllRawNodes();
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable CommitTreeNode getNodeByRevision(CommitTreeRevision revision) {
		return commitTree.getNodeByRevision(renameBranch(revision));
	}

	/** Returns the node of the given branch with the given adjusted timestamp, or <code>null</code>. */
	public @Nullable CommitTreeNode getNodeByBranchAndAdjustedTimestamp(String branchName, long adjustedTimestamp) {
		return commitTree.getNodeByBranchAndAdjustedTimestamp(renameBranch(branchName), adjustedTimestamp);
	}

	/** Returns the revision of the newest node of the branch not after the given timestamp. */
	public Optional<String> resolveLatestRevisionBefore(String branchName, long timestamp) {
		return commitTree.resolveLatestRevisionBefore(renameBranch(branchName), timestamp);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> getLatestContainedRevisionForBranch(String branchName) {
		return commitTree.getLatestContainedRevisionForBranch(renameBranch(branchName));
	}

	/** {@inheritDoc} */
	@Override
	public Optional<String> getLatestContainedRevisionForBranch(ICommitTreeNode node) {
		return commitTree.getLatestContainedRevisionForBranch(node);
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getLiveBranchNames() {
		return commitTree.getLiveBranchNames();
	}

	/** {@inheritDoc} */
	@Override
	public void setLiveBranchNames(Set<String> liveBranchNames) {
		commitTree.setLiveBranchNames(CollectionUtils.mapToSet(liveBranchNames, this::renameBranch));
	}

	/** {@inheritDoc} */
	@Override
	public Set<String> getAllKnownBranchNames() {
		return commitTree.getAllKnownBranchNames();
	}

	/** Returns the repository's name of the default branch. */
	@Override
	public String getDefaultBranchName() {
		return commitTree.getDefaultBranchName();
	}

	/** Sets the repository's name of the default branch. */
	public void setDefaultBranchName(String defaultBranchName) {
		commitTree.setDefaultBranchName(defaultBranchName);
	}

	/** {@inheritDoc} */
	@Override
	public boolean wasExpandedWithinTimespan(int seconds) {
		return commitTree.wasExpandedWithinTimespan(seconds);
	}

	/** {@inheritDoc} */
	@Override
	public void setLastExpanded(long lastExpanded) {
		commitTree.setLastExpanded(lastExpanded);
	}

	/** {@inheritDoc} */
	@Override
	public void resetLastExpandedTimestamp() {
		commitTree.resetLastExpandedTimestamp();
	}

	/** Returns whether the tree must be expanded before it is used. */
	public boolean isForceExpansionPending() {
		return commitTree.isForceExpansionPending();
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasSchedulableNodes() {
		return commitTree.hasSchedulableNodes();
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasScheduledNodes() {
		return commitTree.hasScheduledNodes();
	}

	/** {@inheritDoc} */
	@Override
	public void extractAndUpdateSchedulableCommits(List<CommitDescriptor> schedulingHints,
			List<CommitDescriptor> schedulingPreAnnouncements, Predicate<CommitTreeNode> skipOracle) {
		commitTree.extractAndUpdateSchedulableCommits(schedulingHints, schedulingPreAnnouncements, skipOracle);
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable CommitTreeNode getNextSchedulableNode() {
		return commitTree.getNextSchedulableNode();
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable CommitTreeNode findScheduledNodeByAdjustedCommitDescriptor(CommitDescriptor commit) {
		return commitTree.findScheduledNodeByAdjustedCommitDescriptor(
				new CommitDescriptor(renameBranch(commit.getBranchName()), commit.getTimestamp()));
	}

	/** {@inheritDoc} */
	@Override
	public void persist() throws StorageException {
		commitTree.persist();
	}
}
