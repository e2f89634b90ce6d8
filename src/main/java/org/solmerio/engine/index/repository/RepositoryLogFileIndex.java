package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Index for log file per commit. */
@Index(name = RepositoryLogFileIndex.INDEX_NAME, options = {
		EStorageOption.COMMIT_ISOLATED }, valueClasses = {
				RepositoryLogFileEntry.class })
public class RepositoryLogFileIndex extends IndexBase
		implements IRollbackableIndex, IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "repository-log-file";

	/** The sequence of bytes to separate the path within the store key. */
	private static final byte[] PATH_SEPARATOR = new byte[] { 0x00, (byte) 0xFF,
			0x00 };

	/** Constructor. */
	public RepositoryLogFileIndex(IStore store) {
		super(store);
	}

	/**
	 * Adds all repository log file entries to their respective commits.
	 * 
	 * @param entries
	 *            the entries to add
	 */
	public void insertEntries(Collection<RepositoryLogFileEntry> entries)
			throws StorageException {
		PairList<byte[], byte[]> insertions = new PairList<>();
		for (RepositoryLogFileEntry entry : entries) {
			// Entries with the same commit and uniform path produce the same key.
			insertions.add(makeCommitKey(entry),
					StorageUtils.serialize(entry));
		}
		store.put(insertions);
	}

	/** Create key for the index and the given log file entry. */
	private static byte[] makeCommitKey(RepositoryLogFileEntry entry) {
		return makeKey(entry.getCommit(), entry.getUniformPath());
	}

	/** Create key from commit and path. */
	private static byte[] makeKey(CommitDescriptor commit, String path) {
		// The key is the commit's branch-timestamp key, then PATH_SEPARATOR, then the path bytes.
		// extractCommit and extractPath split at the first occurrence of PATH_SEPARATOR, so this
		// layout relies on the commit part never containing that byte sequence.
		return ByteArrayUtils.concat(commit.toBranchTimestampKey(),
				PATH_SEPARATOR, StringUtils.stringToBytes(path));
	}

	/** Create a key that matches the given commit. */
	private static byte[] makeKey(CommitDescriptor commit) {
		// With an empty path the key ends right after the separator. Used as a scan prefix, it
		// matches every path of exactly this commit. It does not match another commit whose key
		// merely starts with this commit's key, because the separator must follow.
		return makeKey(commit, "");
	}

	/**
	 * Get all paths associated with the given commits. If a path exists for
	 * multiple commits, a list of paths is returned for each commit.
	 */
	public ListMap<CommitDescriptor, String> getPathsByCommits(
			List<? extends CommitDescriptor> commits, String path)
			throws StorageException {
		ListMap<CommitDescriptor, String> result = new ListMap<>();
		// Each commit is combined with the same path into one scan key, so one key is scanned per
		// commit.
		store.scanKeys(CollectionUtils.map(commits, commit -> {
			return makeKey(commit, path);
		}), new IKeyValueCallback() {

			// Synchronized so that concurrent callback invocations serialize their adds to the
			// shared result map.
			@Override
			public synchronized void callback(byte[] key, byte[] value) {
				// Bytes are not needed, we only need the key
				result.add(extractCommit(key), extractPath(key));
			}
		});

		return result;
	}

	/**
	 * Returns the commits in the given list, for which there exists a log entry
	 * at one of the given paths or below one of them (a directory path).
	 */
	public Set<CommitDescriptor> getCommitsWithEntriesAtPaths(
			List<CommitDescriptor> commits, List<String> paths)
			throws StorageException {
		// One key per (path, commit) pair. For example, 3 commits and 2 paths give 6 keys.
		List<byte[]> keys = new ArrayList<>(commits.size() * paths.size());

		for (String path : paths) {
			keys.addAll(CollectionUtils.map(commits, commit -> {
				return makeKey(commit, path);
			}));
		}

		Set<CommitDescriptor> keysFromStore = new HashSet<>();
		ExceptionHandlingKeyValueCallbackBase callback = new ExceptionHandlingKeyValueCallbackBase() {

			@Override
			protected void callbackWithException(byte[] key, byte[] value) {
				if (key == null || value == null
						|| paths.stream().noneMatch(path -> isAtOrBelow(extractPath(key), path))) {
					// Invocations without key or value, or whose path is neither one of the given
					// paths nor below one, are skipped.
					return;
				}

				synchronized (keysFromStore) {
					keysFromStore.add(extractCommit(key));
				}
			}
		};

		store.scan(keys, callback);
		// The callback only records exceptions, so this must run after the scan and before the
		// result is used. Otherwise storage failures would be silently lost.
		callback.throwCaughtException();

		return keysFromStore;
	}

	/** Gets all RepositoryLogEntries for a certain commit. */
	public List<RepositoryLogFileEntry> getEntriesByCommit(
			CommitDescriptor commit) throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
		store.scan(makeKey(commit), callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Gets all RepositoryLogEntries for a certain commit that have the given
	 * entry types.
	 */
	public List<RepositoryLogFileEntry> getEntriesByCommitAndEntryTypes(
			CommitDescriptor commit, EnumSet<UniformPath.EType> types)
			throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
		store.scan(makeKey(commit), callback);
		List<RepositoryLogFileEntry> entries = callback.getResultOrThrowException();
		return CollectionUtils.filter(entries, entry -> {
			UniformPath uniformPath = UniformPathCompatibilityUtil
					.convert(entry.getUniformPath());
			return types.contains(uniformPath.getType());
		});
	}

	/** Gets all RepositoryLogEntries for the given list of commits. */
	public List<RepositoryLogFileEntry> getEntriesByCommits(
			Collection<? extends CommitDescriptor> commits)
			throws StorageException {
		List<byte[]> commitsTimestamps = commits.stream()
				.map(RepositoryLogFileIndex::makeKey)
				.collect(Collectors.toList());
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
		store.scan(commitsTimestamps, callback);
		return callback.getResultOrThrowException();
	}

	/** Gets all RepositoryLogEntries for a certain path prefix in a commit. */
	public List<RepositoryLogFileEntry> getEntriesByCommitAndPath(
			CommitDescriptor commit, String pathPrefix) throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
		store.scan(makeKey(commit, pathPrefix), callback);
		return callback.getResultOrThrowException();
	}

	/** Gets all RepositoryLogEntries for a certain path prefix in the given commits. */
	public List<RepositoryLogFileEntry> getEntriesByCommitsAndPath(
			List<? extends CommitDescriptor> commits, String pathPrefix)
			throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
		store.scan(CollectionUtils.map(commits, commit -> makeKey(commit, pathPrefix)), callback);
		return callback.getResultOrThrowException();
	}

	/**
	 * Returns the entry of the given path in the oldest of the given commits that has one (see
	 * {@link #getOldestCommitForPath(List, String)}).
	 */
	public RepositoryLogFileEntry getOldestEntryForPath(
			List<? extends CommitDescriptor> commits, String path)
			throws StorageException {
		CommitDescriptor oldestCommit = getOldestCommitForPath(commits, path);
		List<RepositoryLogFileEntry> entries = getEntriesByCommitAndPath(oldestCommit, path);
		return entries.stream().filter(entry -> entry.getUniformPath().equals(path)).findFirst()
				.orElse(entries.get(0));
	}

	/**
	 * For to the given path, find the first commit amongst (a subset of) the
	 * given commits, in which it exists.
	 */
	public CommitDescriptor getOldestCommitForPath(
			List<? extends CommitDescriptor> commits, String path)
			throws StorageException {
		// The oldest commit is the minimum under CommitDescriptor's natural ordering.
		// Collections.min throws NoSuchElementException if none of the commits has an entry for
		// the path.
		return Collections
				.min(this.getPathsByCommits(commits, path).getKeys());
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch,
			UUID rollbackId) throws StorageException {
		// Synchronized because scan callbacks may add keys concurrently.
		List<byte[]> deleteKeys = Collections.synchronizedList(new ArrayList<>());
		// Each branch is range-scanned from its rollback timestamp + 1 up to Long.MAX_VALUE, so
		// entries at the rollback timestamp itself are kept.
		for (Map.Entry<String, Long> entry : timestampByBranch.entrySet()) {
			String branchName = entry.getKey();

			// Only keys whose branch is in the map and whose timestamp is strictly after that
			// branch's rollback point are deleted. If the timestamp is Long.MAX_VALUE, the +1
			// wraps to Long.MIN_VALUE, but this check still rejects every key.
			Predicate<byte[]> isValidKey = key -> {
				CommitDescriptor targetCommit = extractCommit(key);
				return timestampByBranch.containsKey(targetCommit.getBranchName()) &&
						(targetCommit.getTimestamp() > timestampByBranch.get(targetCommit.getBranchName()));
			};

			// scan all keys in branch
			store.scanKeys(makeKey(new CommitDescriptor(branchName, entry.getValue() + 1)),
					makeKey(new CommitDescriptor(branchName, Long.MAX_VALUE)),
					(key, value) -> {
						if (isValidKey.test(key)) {
							deleteKeys.add(key);
						}
					});
		}
		// Removal happens once, after all branches are scanned. If any scan throws, nothing is
		// removed.
		store.remove(deleteKeys);
	}

	/** Get all values from the index. */
	List<RepositoryLogFileEntry> getAllValues() throws StorageException {
		ResultListCallback<RepositoryLogFileEntry> callback = new ResultListCallback<>();
		// The empty prefix matches every key in the index.
		store.scan("", callback);
		return callback.getResultOrThrowException();
	}

	/** Returns whether the path is the given path or lies below it (the empty path is the root). */
	private static boolean isAtOrBelow(String path, String givenPath) {
		return givenPath.isEmpty() || path.equals(givenPath)
				|| path.startsWith(StringUtils.ensureEndsWith(givenPath, "/"));
	}

	/** Extracts the commit from a key matching {@link #PATH_SEPARATOR}. */
	private static CommitDescriptor extractCommit(byte[] key) {
		// The split is done at the first separator occurrence. A key without a separator fails the
		// assertion.
		int index = ByteArrayUtils.indexOf(PATH_SEPARATOR, key, 0);
		CCSMAssert.isTrue(index >= 0, "Missing path separator in key!");
		byte[] commitPartOfKey = Arrays.copyOfRange(key, 0, index);
		return CommitDescriptor.fromBranchTimestampKey(commitPartOfKey);
	}

	/** Extracts the path. See {@link #extractCommit(byte[])}. */
	private static String extractPath(byte[] key) {
		int index = ByteArrayUtils.indexOf(PATH_SEPARATOR, key, 0);
		CCSMAssert.isTrue(index >= 0, "Missing path separator in key!");
		// The path is everything after the separator. A key that ends with the separator yields
		// the empty string.
		byte[] pathPartOfKey = Arrays.copyOfRange(key, index + PATH_SEPARATOR.length,
				key.length);
		return StringUtils.bytesToString(pathPartOfKey);
	}
}
