package org.solmerio.engine.index.repository.committree;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The commits of a repository as a graph of {@link ICommitTreeNode}s, as far as they have been read. Repository
 * connections add the commits they find to this tree.
 */
public interface ICommitTree {

	/** Returns all nodes of the tree. */
	List<? extends ICommitTreeNode> getAllNodes();

	/** Returns the node with the given revision or <code>null</code>. */
	@Nullable
	ICommitTreeNode getNodeByRevision(CommitTreeRevision revision);

	/**
	 * Adds a node for the given revision. Parents must already be contained in the tree, otherwise the
	 * missing parent handler is called with an error message and the parent is left out. Adding an existing
	 * revision again has no effect.
	 *
	 * @param injectedParent
	 *            an additional parent commit from outside this tree (may be null)
	 */
	void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> missingParentHandler, @Nullable CommitDescriptor injectedParent);

	/** Adds a node without injected parent. */
	default void addNode(CommitTreeRevision revision, long timestamp, List<CommitTreeRevision> parentRevisions,
			Consumer<String> missingParentHandler) {
		addNode(revision, timestamp, parentRevisions, missingParentHandler, null);
	}

	/** Returns the revision of the newest node (by original timestamp) of the given branch. */
	Optional<String> getLatestContainedRevisionForBranch(String branchName);

	/** Returns the names of the branches currently alive in the repository. */
	Set<String> getLiveBranchNames();

	/** Sets the names of the branches currently alive in the repository. */
	void setLiveBranchNames(Set<String> liveBranchNames);

	/** Returns the names of all branches ever seen by this tree. */
	Set<String> getAllKnownBranchNames();

	/** Returns the name of the default branch (may be null if not set). */
	String getDefaultBranchName();
}
