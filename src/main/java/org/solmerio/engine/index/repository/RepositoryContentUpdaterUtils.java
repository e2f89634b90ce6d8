package org.solmerio.engine.index.repository;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.committree.BranchRenamingCommitTreeFacade;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ECommitTreeNodeState;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import org.solmerio.engine.index.repository.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains static utility methods for updating repository content.
 */
public class RepositoryContentUpdaterUtils {

	/**
	 * Determines the additional nodes in the tree which need to be scanned in
	 * order to incrementally (re)scan the given node.
	 */
	public static List<ICommitTreeNode> determineRequiredAdditionalNodesToBeScanned(
			ParentedCommitDescriptor startCommit, ICommitTreeNode currentNode,
			BranchRenamingCommitTreeFacade branchRenamingCommitTree,
			CommitDescriptorIndex commitDescriptorIndex, boolean skipEmptyParents) throws StorageException, RepositoryException, CommitResolutionException {
		// Uses merge-ancestor exploration with accept-all filters, so every ancestor is considered
		// when resolving a fork merge.
		return determineRequiredAdditionalNodesToBeScanned(startCommit, currentNode, branchRenamingCommitTree,
				commitDescriptorIndex, skipEmptyParents, MergeAncestorExplorer.getMergeAncestorExplorerWithAcceptAllFilters());
	}

	/**
	 * Determines the additional nodes in the tree which need to be scanned in
	 * order to incrementally (re)scan the given node.
	 */
	public static List<ICommitTreeNode> determineRequiredAdditionalNodesToBeScanned(
			ParentedCommitDescriptor startCommit, ICommitTreeNode currentNode,
			BranchRenamingCommitTreeFacade branchRenamingCommitTree,
			CommitDescriptorIndex commitDescriptorIndex, boolean skipEmptyParents, MergeAncestorExplorer mergeAncestorExplorer)
			throws StorageException, RepositoryException, CommitResolutionException {
		// The fork-merge case takes precedence. A non-null result, even an empty list, is returned
		// unchanged and the first-parent walk below is skipped.
		List<ICommitTreeNode> nodesFromForkBranch = getAdditionalNodesFromForkMerge(startCommit, currentNode,
				branchRenamingCommitTree, commitDescriptorIndex, mergeAncestorExplorer);
		if (nodesFromForkBranch != null) {
			return nodesFromForkBranch;
		}

		List<ICommitTreeNode> requiredNodes = new ArrayList<>();
		ICommitTreeNode parentNodeFromCommitTree = loadFirstParentNode(currentNode, branchRenamingCommitTree,
				skipEmptyParents);
		CommitDescriptor parentCommitFromCommitDescriptorIndex = startCommit.getFirstParentCommit();

		// Walks the commit tree and the commit descriptor index backwards in parallel along first
		// parents. The walk ends when either side runs out or a common ancestor is found.
		while (parentCommitFromCommitDescriptorIndex != null && parentNodeFromCommitTree != null) {
			String parentBranchName = branchRenamingCommitTree
					.renameBranch(parentNodeFromCommitTree.getRevision().getBranchName());
			// Both branch and adjusted timestamp must match, and the tree branch is compared only
			// after renaming. A tree node without an adjusted timestamp throws
			// NoSuchElementException here.
			if (parentCommitFromCommitDescriptorIndex.getBranchName().equals(parentBranchName)
					&& parentCommitFromCommitDescriptorIndex.getTimestamp() == parentNodeFromCommitTree
							.getAdjustedTimestamp().orElseThrow()) {
				// We found a common ancestor - the rest of the commits are
				// already scanned!
				break;
			}

			// Only the index side advances here. The same tree node is compared again against the
			// older index commit on the next iteration.
			if (parentNodeFromCommitTree.getAdjustedTimestamp().orElseThrow() < parentCommitFromCommitDescriptorIndex
					.getTimestamp()) {
				/*
				 * We found a tree node that is not part of the commit
				 * histories.
				 *
				 * This can happen for the following example: master branch and
				 * one additional branch are split and then re-merged. Further
				 * commits have happened on the additional branch after that,
				 * which we are now scanning first.
				 */

				parentCommitFromCommitDescriptorIndex = commitDescriptorIndex
						.getCommit(parentCommitFromCommitDescriptorIndex).getFirstParentCommit();
				continue;
			}

			// The tree node is at least as new as the index commit but is not the same commit, so
			// it has not been scanned yet. Only the tree side advances.
			requiredNodes.add(parentNodeFromCommitTree);

			parentNodeFromCommitTree = loadFirstParentNode(parentNodeFromCommitTree, branchRenamingCommitTree,
					skipEmptyParents);
		}

		// if currently the parent is just skipped (i.e. emptyness of parent is
		// not yet determined), we continue scanning nodes until we find one
		// which is not SKIPPED.
		while (parentNodeFromCommitTree != null && parentNodeFromCommitTree.getState() == ECommitTreeNodeState.SKIPPED) {
			requiredNodes.add(parentNodeFromCommitTree);

			parentNodeFromCommitTree = loadFirstParentNode(parentNodeFromCommitTree, branchRenamingCommitTree,
					skipEmptyParents);
		}

		return requiredNodes;
	}

	/**
	 * Returns null when no fork merge applies, which tells the caller to fall back to the
	 * first-parent walk.
	 */
	private static @Nullable List<ICommitTreeNode> getAdditionalNodesFromForkMerge(
			ParentedCommitDescriptor startCommit, ICommitTreeNode currentNode,
			BranchRenamingCommitTreeFacade branchRenamingCommitTree,
			CommitDescriptorIndex commitDescriptorIndex, MergeAncestorExplorer mergeAncestorExplorer)
			throws StorageException, RepositoryException, CommitResolutionException {
		List<CommitTreeRevision> currentParents = currentNode.getParentRevisions();

		// We need an additional merge-base node if we potentially have a "fork-join"
		// scenario (i.e., we need two parents)
		// First, check that we only have one parent in the current scan set
		if (currentParents.size() != 1) {
			return null;
		}

		UnmodifiableList<CommitDescriptor> startCommitParents = startCommit.getParentCommits();
		// There is no merge at all
		if (startCommitParents.isEmpty()) {
			return null;
		}
		// There is no fork; which happens if we take the first parent of the merge
		// commit
		if (startCommitParents.get(0).getBranchName().equals(
				branchRenamingCommitTree.renameBranch(currentParents.get(0).getBranchName()))) {
			return null;
		}

		// There seems to be a fork, try to find merge-base info
		String forkParentBranchName = branchRenamingCommitTree.renameBranch(currentParents.get(0).getBranchName());
		// Picks the start commit parent that lies on the fork branch. If no parent matches, there
		// is no fork to resolve.
		Optional<CommitDescriptor> forkCommit = startCommitParents.stream()
				.filter(parent -> forkParentBranchName.equals(parent.getBranchName())).findFirst();

		if (forkCommit.isEmpty()) {
			return null;
		}

		// The merge base is computed between the fork-side parent and the first parent of the
		// start commit.
		Optional<MergeBaseInfo> mergeBaseInfo = MergeBaseResolver.computeMergeBaseInfo(forkCommit.get(),
				startCommitParents.get(0), commitDescriptorIndex, mergeAncestorExplorer);

		// Usually, this branch should be non-null, but not getting information here might lead to a wrong scanning
		// Therefore, we fallback to an old approach (which might lead to further issues)
		return mergeBaseInfo.map(baseInfo -> getAdditionalNodesBasedOnMergeBaseInfo(branchRenamingCommitTree, baseInfo))
				.orElseGet(() -> branchRenamingCommitTree.getAllNodes().stream()
						.filter(node -> branchRenamingCommitTree.renameBranch(node.getRevision().getBranchName())
								.equals(forkParentBranchName)
								&& node.getState() == ECommitTreeNodeState.PROCESSED
								&& node.getAdjustedTimestamp().orElseThrow() <= forkCommit.get().getTimestamp())
						.sorted(Comparator.comparingLong((ICommitTreeNode node) -> node.getAdjustedTimestamp().orElseThrow()).reversed())
						.collect(Collectors.toCollection(ArrayList::new)));
	}

	private static @NonNull List<@NonNull ICommitTreeNode> getAdditionalNodesBasedOnMergeBaseInfo(
			BranchRenamingCommitTreeFacade branchRenamingCommitTree,
			MergeBaseInfo mergeBaseInfo) {
		List<ICommitTreeNode> nodes = new ArrayList<>();
		// Ancestors with no node in the commit tree are left out silently.
		for (CommitDescriptor commit : mergeBaseInfo.getAncestorsOfSource()) {
			ICommitTreeNode commitTreeNode = branchRenamingCommitTree
					.getNodeByBranchAndAdjustedTimestamp(commit.getBranchName(), commit.getTimestamp());

			if (commitTreeNode != null) {
				nodes.add(commitTreeNode);
			}
		}

		// We have to reverse nodes here such that these are first processed from older to newer
		Collections.reverse(nodes);
		return nodes;
	}

	/**
	 * Returns first parent of given node, or <code>null</code> if no parent
	 * exists.
	 */
	private static ICommitTreeNode loadFirstParentNode(ICommitTreeNode treeNode, ICommitTree commitTree, boolean skipEmptyParents) {
		if (skipEmptyParents) {
			List<? extends ICommitTreeNode> parents = treeNode.getNonEmptyParents();
			if (parents.isEmpty()) {
				return null;
			}
			return parents.get(0);
		}

		if (treeNode.getParentRevisions().isEmpty()) {
			return null;
		}
		return commitTree.getNodeByRevision(treeNode.getParentRevisions().get(0));
	}

	/**
	 * Returns the textual content with line breaks unified to {@code "\n"}
	 * for given input {@code content} and {@code encoding}.
	 */
	public static String getTextContent(byte[] content, Charset encoding) throws AssertionError {
		// For example, "a\r\nb\rc" becomes "a\nb\nc".
		String result = StringUtils.bytesToString(content, encoding);
		return StringUtils.replaceLineBreaks(result, "\n");
	}

	/**
	 * Prefixes the given {@code commitMessage} with a hidden import marker if
	 * {@code hiddenElementConnector} is {@code true}.
	 */
	public static String getPrefixedCommitMessage(String commitMessage, boolean hiddenElementConnector) {
		if (hiddenElementConnector) {
			// The marker is prepended verbatim, with a trailing space before the original message.
			return "[Hidden Import] " + commitMessage;
		}
		return commitMessage;
	}

	/**
	 * Returns the {@link CommitTreeRevision} of the given {@code changeEntry}
	 */
	public static CommitTreeRevision createCommitTreeRevision(RepositoryChangeEntry changeEntry) {
		return new CommitTreeRevision(changeEntry.getRevision(), changeEntry.getCommit().getBranchName());
	}

	/**
	 * Filters modified change entries
	 */
	public static List<RepositoryChangeEntry> filterModifiedEntries(List<RepositoryChangeEntry> entries,
			IRepositoryConnection repositoryConnection) {
		// Keeps entries whose path is included by the connection and that are not deletions. A
		// null entry fails the assertion.
		return CollectionUtils.filter(entries, (RepositoryChangeEntry entry) -> {
			CCSMAssert.isNotNull(entry, "Change entry may not be null!");
			return repositoryConnection.isIncluded(entry.getRepositoryPath())
					&& entry.getChangeType() != ERepositoryChangeType.DELETE;
		});
	}

	/**
	 * Determines the repository log file entries of the code commits.
	 *
	 * @param lastUpdate timestamp after which the log file entries should be
	 * determined
	 */
	public static List<RepositoryLogFileEntry> getRepositoryLogFileEntries(Long lastUpdate,
			ParentedCommitDescriptor latestCommitOnBranch, CommitDescriptorIndex commitDescriptorIndex,
			RepositoryLogIndex logIndex, RepositoryLogFileIndex logFileIndex) throws StorageException {
		// Only commits on the first-parent history after lastUpdate are considered.
		List<ParentedCommitDescriptor> commits = commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(
				latestCommitOnBranch, lastUpdate);

		List<RepositoryLogEntryAggregate> logEntries = logIndex.getEntries(commits);
		// Commits with no log entry (null) or without the CODE_COMMIT type contribute no file
		// entries.
		List<CommitDescriptor> codeCommits = CollectionUtils.filterAndMap(logEntries,
				logEntry -> logEntry != null && logEntry.getCommitTypes().contains(ECommitType.CODE_COMMIT),
				CommitAssociatedObjectBase::getCommit);

		return logFileIndex.getEntriesByCommits(codeCommits);
	}

	/**
	 * Determines the uniform paths of changed files whose newest entry is not
	 * a deletion.
	 */
	public static Set<String> determineChangedAndStillPresentFiles(List<RepositoryLogFileEntry> entries) {
		Set<String> changedAndStillPresentFiles = new HashSet<>();
		Set<String> deletedFiles = new HashSet<>();
		// Entries are processed newest first, so the newest entry per path decides. For example,
		// add at 1, delete at 2, re-add at 3 keeps the path, while add at 1 and delete at 2 drops
		// it.
		for (RepositoryLogFileEntry entry : CollectionUtils.sort(entries,
				Comparator.comparing(CommitAssociatedObjectBase::getTimestamp).reversed())) {
			String uniformPath = entry.getUniformPath();
			if (changedAndStillPresentFiles.contains(uniformPath) || deletedFiles.contains(uniformPath)) {
				continue;
			}

			if (entry.isDeleted()) {
				deletedFiles.add(uniformPath);
			} else {
				changedAndStillPresentFiles.add(uniformPath);
			}
		}
		return changedAndStillPresentFiles;
	}

}
