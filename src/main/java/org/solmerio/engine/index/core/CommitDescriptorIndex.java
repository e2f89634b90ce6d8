package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Holds the analyzed commits of a project with their parent commits, so that the commit graph can
 * be walked, and the name of the project's default branch.
 */
@Index(name = CommitDescriptorIndex.NAME, valueClasses = { ParentedCommitDescriptor.class })
public class CommitDescriptorIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** Name of the index. */
	public static final String NAME = "commit-descriptors";

	/** Prefix of the keys of commits, followed by the commit's branch-timestamp key. */
	private static final byte[] COMMIT_PREFIX = { 'c' };

	/** Key of the default branch name. */
	private static final byte[] DEFAULT_BRANCH_KEY = { 'd' };

	/** Orders commits newest first. */
	private static final Comparator<CommitDescriptor> NEWEST_FIRST = Comparator
			.comparingLong(CommitDescriptor::getTimestamp).reversed()
			.thenComparing(Comparator.<CommitDescriptor>naturalOrder());

	/** Constructor. */
	public CommitDescriptorIndex(IStore store) {
		super(store);
	}

	/** Returns the key of the given commit. */
	private static byte[] commitKey(CommitDescriptor commit) {
		return concat(COMMIT_PREFIX, commit.toBranchTimestampKey());
	}

	/** Returns the key prefix of all commits of the given branch. */
	private static byte[] branchPrefix(String branchName) {
		return concat(COMMIT_PREFIX, StringUtils.stringToBytes(branchName), CommitDescriptor.SEPARATOR);
	}

	/** Concatenates the given byte arrays. */
	private static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) {
			length += part.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, result, offset, part.length);
			offset += part.length;
		}
		return result;
	}

	/** Stores the given commit with its parents. */
	public void insertCommit(ParentedCommitDescriptor commit) throws StorageException {
		ParentedCommitDescriptor cleanCommit = ParentedCommitDescriptor.cleanCopyOf(commit);
		store.put(commitKey(cleanCommit), StorageUtils.serialize(cleanCommit));
	}

	/** Sets the name of the project's default branch. */
	public void setDefaultBranchName(String defaultBranchName) throws StorageException {
		store.put(DEFAULT_BRANCH_KEY, StringUtils.stringToBytes(defaultBranchName));
	}

	/** Returns the stored commit with its parents, or null if the commit is not stored. */
	public ParentedCommitDescriptor getCommit(CommitDescriptor commit) throws StorageException {
		byte[] value = store.get(commitKey(commit));
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** Returns the stored commits for the given ones, in the same order; null for commits not stored. */
	public List<ParentedCommitDescriptor> getCommits(List<CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		for (CommitDescriptor commit : commits) {
			keys.add(commitKey(commit));
		}
		List<ParentedCommitDescriptor> result = new ArrayList<>();
		for (byte[] value : store.get(keys)) {
			result.add(value == null ? null : StorageUtils.deserialize(value));
		}
		return result;
	}

	/** Returns whether a default branch is known. */
	public boolean isDefaultBranchSet() throws StorageException {
		return store.get(DEFAULT_BRANCH_KEY) != null;
	}

	/** Returns the name of the default branch, or null if it is not set yet. */
	public String getDefaultBranchName() throws StorageException {
		byte[] value = store.get(DEFAULT_BRANCH_KEY);
		if (value == null) {
			return null;
		}
		return StringUtils.bytesToString(value);
	}

	/** Returns the commits of the given branch, oldest first. */
	public List<ParentedCommitDescriptor> getCommitsForBranch(String branchName) throws StorageException {
		return deserializeCommits(store.getEntriesStartingWith(branchPrefix(branchName)));
	}

	/** Returns the latest commit of the given branch, if the branch has commits. */
	public Optional<ParentedCommitDescriptor> getLatestCommitForBranch(String branchName) throws StorageException {
		List<ParentedCommitDescriptor> commits = getCommitsForBranch(branchName);
		if (commits.isEmpty()) {
			return Optional.empty();
		}
		return Optional.of(commits.get(commits.size() - 1));
	}

	/** Returns all commits (a new, modifiable list), ordered by branch and time. */
	public List<ParentedCommitDescriptor> getAllCommits() throws StorageException {
		return deserializeCommits(store.getEntriesStartingWith(COMMIT_PREFIX));
	}

	/** Deserializes the values of the given entries. */
	private static List<ParentedCommitDescriptor> deserializeCommits(PairList<byte[], byte[]> entries)
			throws StorageException {
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		for (int i = 0; i < entries.size(); i++) {
			commits.add(StorageUtils.deserialize(entries.getSecond(i)));
		}
		return commits;
	}

	/**
	 * Returns the latest stored commit that is part of the history at the given commit, i.e. the
	 * latest commit on its branch at or before its timestamp. Before the first commit of a branch,
	 * the history of the branch it was forked from is used. Returns empty if there is no such commit
	 * or it is older than the given minimal timestamp.
	 */
	public Optional<CommitDescriptor> getFirstActualCommitBeforeOrAt(CommitDescriptor commit, long minTimestamp)
			throws StorageException {
		Optional<ParentedCommitDescriptor> actualCommit = findActualCommit(commit);
		if (actualCommit.isEmpty() || actualCommit.get().getTimestamp() < minTimestamp) {
			return Optional.empty();
		}
		return Optional.of(actualCommit.get());
	}

	/** See {@link #getFirstActualCommitBeforeOrAt(CommitDescriptor, long)}. */
	/* package */Optional<ParentedCommitDescriptor> findActualCommit(CommitDescriptor commit) throws StorageException {
		Set<String> visitedBranches = new HashSet<>();
		CommitDescriptor current = commit;
		while (current != null && current.getBranchName() != null && visitedBranches.add(current.getBranchName())) {
			List<ParentedCommitDescriptor> branchCommits = getCommitsForBranch(current.getBranchName());
			if (branchCommits.isEmpty()) {
				return Optional.empty();
			}
			for (int i = branchCommits.size() - 1; i >= 0; i--) {
				if (branchCommits.get(i).getTimestamp() <= current.getTimestamp()) {
					return Optional.of(branchCommits.get(i));
				}
			}
			// the branch did not exist yet at this time: continue on the branch it was forked from
			CommitDescriptor forkParent = branchCommits.get(0).getFirstParentCommit();
			if (forkParent == null) {
				return Optional.empty();
			}
			current = new CommitDescriptor(forkParent.getBranchName(),
					Math.min(forkParent.getTimestamp(), current.getTimestamp()));
		}
		return Optional.empty();
	}

	/**
	 * Returns the commits in the history of the given commit (following all parents) that are newer
	 * than the given start timestamp, newest first.
	 */
	public List<ParentedCommitDescriptor> getCommitHistory(CommitDescriptor endCommit, long startTimestamp)
			throws StorageException {
		return collectHistory(endCommit, startTimestamp, false);
	}

	/**
	 * Returns the commits in the history of the given commit, following only first parents, that
	 * are newer than the given start timestamp, newest first.
	 */
	public List<ParentedCommitDescriptor> getCommitHistoryWithFirstParentCommits(CommitDescriptor endCommit,
			long startTimestamp) throws StorageException {
		return collectHistory(endCommit, startTimestamp, true);
	}

	/** Collects the history of the given commit, newest first. */
	private List<ParentedCommitDescriptor> collectHistory(CommitDescriptor endCommit, long startTimestamp,
			boolean firstParentsOnly) throws StorageException {
		List<ParentedCommitDescriptor> history = new ArrayList<>();
		CommitHistoryScanner scanner = new CommitHistoryScanner(endCommit, firstParentsOnly);
		scanner.scanDownTo(startTimestamp + 1, history::add);
		return history;
	}

	/** Returns a scanner that walks the history of the given commit backwards in time ranges. */
	public CommitHistoryScanner getCommitHistoryCollector(CommitDescriptor commit) throws StorageException {
		return new CommitHistoryScanner(commit, false);
	}

	/** Removes all commits of the given branches that are newer than the given timestamps. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<byte[]> keysToRemove = new ArrayList<>();
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			for (ParentedCommitDescriptor commit : getCommitsForBranch(entry.getKey())) {
				if (commit.getTimestamp() > entry.getValue()) {
					keysToRemove.add(commitKey(commit));
				}
			}
		}
		store.remove(keysToRemove);
	}

	/**
	 * Walks the history of a commit backwards in time. Each call of
	 * {@link #scanTimeRange(long, Consumer)} moves the lower timestamp boundary back by the given
	 * range and hands on the commits of the history between the old and new boundary, newest first.
	 * Every commit is handed on once.
	 */
	public class CommitHistoryScanner {

		/** Commits still to visit, newest first. */
		private final PriorityQueue<ParentedCommitDescriptor> queue = new PriorityQueue<>(NEWEST_FIRST);

		/** Commits already queued. */
		private final Set<CommitDescriptor> seen = new HashSet<>();

		/** Whether only first parents are followed. */
		private final boolean firstParentsOnly;

		/** The lower timestamp boundary; commits at or above it have been handed on. */
		private long lowerTimestampBoundary;

		/** Constructor. Starts at the actual commit at or before the given one. */
		private CommitHistoryScanner(CommitDescriptor commit, boolean firstParentsOnly) throws StorageException {
			this.firstParentsOnly = firstParentsOnly;
			this.lowerTimestampBoundary = commit.getTimestamp();
			if (lowerTimestampBoundary != Long.MAX_VALUE) {
				lowerTimestampBoundary++;
			}
			findActualCommit(commit).ifPresent(this::enqueue);
		}

		/** Queues the commit unless it was queued before. */
		private void enqueue(ParentedCommitDescriptor commit) {
			if (seen.add(new CommitDescriptor(commit))) {
				queue.add(commit);
			}
		}

		/** Moves the lower boundary back by the given range and hands on the commits passed. */
		public void scanTimeRange(long timeRange, Consumer<ParentedCommitDescriptor> consumer) throws StorageException {
			long newBoundary = lowerTimestampBoundary - Math.max(0, timeRange);
			if (newBoundary > lowerTimestampBoundary) {
				// overflow
				newBoundary = Long.MIN_VALUE;
			}
			scanDownTo(newBoundary, consumer);
		}

		/** Hands on all commits of the history down to the given timestamp (inclusive). */
		private void scanDownTo(long newBoundary, Consumer<ParentedCommitDescriptor> consumer) throws StorageException {
			while (!queue.isEmpty() && queue.peek().getTimestamp() >= newBoundary) {
				ParentedCommitDescriptor commit = queue.poll();
				consumer.accept(commit);
				List<CommitDescriptor> parents = commit.getParentCommits();
				if (firstParentsOnly && !parents.isEmpty()) {
					parents = Collections.singletonList(parents.get(0));
				}
				for (CommitDescriptor parent : parents) {
					ParentedCommitDescriptor storedParent = getCommit(parent);
					if (storedParent != null) {
						enqueue(storedParent);
					}
				}
			}
			lowerTimestampBoundary = Math.min(lowerTimestampBoundary, newBoundary);
		}

		/** Returns the lower timestamp boundary of the commits handed on so far. */
		public long getLowerTimestampBoundary() {
			return lowerTimestampBoundary;
		}
	}
}
