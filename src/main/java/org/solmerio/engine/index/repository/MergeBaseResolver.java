package org.solmerio.engine.index.repository;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Computes the {@link MergeBaseInfo} of two commits from the commit graph of the {@link CommitDescriptorIndex}. */
public class MergeBaseResolver {

	/**
	 * Computes the merge base of the source and target commit. Ancestors are followed only where the explorer
	 * includes them.
	 *
	 * @return empty if the commits have no common ancestor
	 * @throws CommitResolutionException
	 *             if the source or target commit is not in the index
	 */
	public static Optional<MergeBaseInfo> computeMergeBaseInfo(CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit, CommitDescriptorIndex commitDescriptorIndex,
			MergeAncestorExplorer mergeAncestorExplorer)
			throws StorageException, RepositoryException, CommitResolutionException {
		Set<CommitDescriptor> targetAncestors = collectTargetAncestors(resolve(targetCommit, commitDescriptorIndex),
				commitDescriptorIndex, mergeAncestorExplorer);

		// Newest first, so the first common commit found is the newest common ancestor.
		PriorityQueue<ParentedCommitDescriptor> pending = new PriorityQueue<>(
				Comparator.comparingLong(CommitDescriptor::getTimestamp).reversed());
		Set<CommitDescriptor> seen = new HashSet<>();
		pending.add(resolve(sourceCommit, commitDescriptorIndex));
		seen.add(new CommitDescriptor(sourceCommit));
		List<CommitDescriptor> ancestorsOfSource = new ArrayList<>();
		while (!pending.isEmpty()) {
			ParentedCommitDescriptor commit = pending.poll();
			CommitDescriptor plainCommit = new CommitDescriptor(commit);
			if (targetAncestors.contains(plainCommit)) {
				return Optional.of(new MergeBaseInfo(plainCommit, ancestorsOfSource,
						determineBranchPoint(sourceCommit, ancestorsOfSource, commitDescriptorIndex)));
			}
			if (!mergeAncestorExplorer.isSourceAncestorIncluded(commit)) {
				continue;
			}
			ancestorsOfSource.add(plainCommit);
			for (CommitDescriptor parent : commit.getParentCommits()) {
				ParentedCommitDescriptor parentCommit = commitDescriptorIndex.getCommit(parent);
				if (parentCommit != null && seen.add(new CommitDescriptor(parent))) {
					pending.add(parentCommit);
				}
			}
		}
		return Optional.empty();
	}

	/** Returns the commit from the index or throws. */
	private static ParentedCommitDescriptor resolve(CommitDescriptor commit,
			CommitDescriptorIndex commitDescriptorIndex) throws StorageException, CommitResolutionException {
		ParentedCommitDescriptor resolved = commitDescriptorIndex.getCommit(commit);
		if (resolved == null) {
			throw new CommitResolutionException(commit);
		}
		return resolved;
	}

	/** Returns the target and all its ancestors that the explorer includes. */
	private static Set<CommitDescriptor> collectTargetAncestors(ParentedCommitDescriptor targetCommit,
			CommitDescriptorIndex commitDescriptorIndex, MergeAncestorExplorer mergeAncestorExplorer)
			throws StorageException, RepositoryException {
		Set<CommitDescriptor> ancestors = new HashSet<>();
		Deque<ParentedCommitDescriptor> pending = new ArrayDeque<>();
		pending.add(targetCommit);
		while (!pending.isEmpty()) {
			ParentedCommitDescriptor commit = pending.poll();
			if (!ancestors.add(new CommitDescriptor(commit)) || !mergeAncestorExplorer.isTargetAncestorIncluded(commit)) {
				continue;
			}
			for (CommitDescriptor parent : commit.getParentCommits()) {
				ParentedCommitDescriptor parentCommit = commitDescriptorIndex.getCommit(parent);
				if (parentCommit != null) {
					pending.add(parentCommit);
				}
			}
		}
		return ancestors;
	}

	/**
	 * Returns the commit the source branch was forked from: the first parent (on another branch) of the oldest
	 * source-side commit on the source's branch, or <code>null</code> if there is none.
	 */
	private static CommitDescriptor determineBranchPoint(CommitDescriptor sourceCommit,
			List<CommitDescriptor> ancestorsOfSource, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		Optional<CommitDescriptor> oldestOnBranch = ancestorsOfSource.stream()
				.filter(commit -> commit.getBranchName().equals(sourceCommit.getBranchName()))
				.min(Comparator.comparingLong(CommitDescriptor::getTimestamp));
		if (oldestOnBranch.isEmpty()) {
			return null;
		}
		CommitDescriptor firstParent = commitDescriptorIndex.getCommit(oldestOnBranch.get()).getFirstParentCommit();
		if (firstParent == null || firstParent.getBranchName().equals(sourceCommit.getBranchName())) {
			return null;
		}
		return firstParent;
	}
}
