package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.StringKeyCollectingCallback;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for indexes holding a {@link RepositoryChangeEntry} for every changed file of every commit. Each entry
 * is stored twice: under its path and revision (the keys that steps see in their deltas, see
 * {@link #getPathAndRevisionsFromKeys(List)}), and under its commit, so the entries of a commit can be listed and
 * rolled back.
 */
public abstract class RepositoryChangeIndexBase extends IndexBase implements IRollbackableIndex {

	/** Prefix of the keys by path and revision. */
	private static final String PATH_KEY_PREFIX = "p:";

	/** Prefix of the keys by commit. */
	private static final String COMMIT_KEY_PREFIX = "c:";

	/** Separates the path from the revision. */
	private static final String PATH_REVISION_SEPARATOR = "@";

	/** Separates the parts of the keys by commit. */
	private static final String COMMIT_KEY_SEPARATOR = "\u0000";

	/** Constructor. */
	protected RepositoryChangeIndexBase(IStore store) {
		super(store);
	}

	/** Returns the path and revision of the entry, as used by {@link #getEntries(List, boolean)}. */
	private static String getPathAndRevision(RepositoryChangeEntry entry) {
		return entry.getRepositoryPath() + PATH_REVISION_SEPARATOR + entry.getRevision();
	}

	/** Returns the prefix of all keys of the given commit. */
	private static String getCommitKeyPrefix(CommitDescriptor commit) {
		return getBranchKeyPrefix(commit.getBranchName()) + String.format("%019d", commit.getTimestamp())
				+ COMMIT_KEY_SEPARATOR;
	}

	/** Returns the prefix of all keys by commit of the given branch. */
	private static String getBranchKeyPrefix(String branchName) {
		return COMMIT_KEY_PREFIX + branchName + COMMIT_KEY_SEPARATOR;
	}

	/** Stores the given entries. */
	public void addChangedFiles(List<RepositoryChangeEntry> entries) throws StorageException {
		PairList<String, byte[]> keysAndValues = new PairList<>();
		for (RepositoryChangeEntry entry : entries) {
			byte[] value = StorageUtils.serialize(entry);
			String pathAndRevision = getPathAndRevision(entry);
			keysAndValues.add(PATH_KEY_PREFIX + pathAndRevision, value);
			keysAndValues.add(getCommitKeyPrefix(entry.getCommit()) + pathAndRevision, value);
		}
		store.putWithStrings(keysAndValues);
	}

	/**
	 * Returns the path and revision of each of the given keys that denotes an entry. Other keys (e.g. those by commit
	 * or of status values) are left out. The result may be modified.
	 */
	public static List<String> getPathAndRevisionsFromKeys(List<String> keys) {
		List<String> pathAndRevisions = new ArrayList<>();
		for (String key : keys) {
			if (key.startsWith(PATH_KEY_PREFIX)) {
				pathAndRevisions.add(StringUtils.stripPrefix(key, PATH_KEY_PREFIX));
			}
		}
		return pathAndRevisions;
	}

	/**
	 * Returns the entries for the given paths and revisions (see {@link #getPathAndRevisionsFromKeys(List)}).
	 *
	 * @param failOnMissing
	 *            if <code>true</code>, a missing entry raises a {@link StorageException}; otherwise it is left
	 *            out.
	 */
	public List<RepositoryChangeEntry> getEntries(List<String> pathAndRevisions, boolean failOnMissing)
			throws StorageException {
		List<String> keys = new ArrayList<>(pathAndRevisions.size());
		for (String pathAndRevision : pathAndRevisions) {
			keys.add(PATH_KEY_PREFIX + pathAndRevision);
		}
		List<byte[]> values = store.getWithStrings(keys);
		List<RepositoryChangeEntry> entries = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			if (values.get(i) == null) {
				if (failOnMissing) {
					throw new StorageException("No repository change entry for " + pathAndRevisions.get(i));
				}
				continue;
			}
			entries.add(StorageUtils.deserialize(values.get(i)));
		}
		return entries;
	}

	/** Returns all entries of the given commit. */
	public List<RepositoryChangeEntry> getEntriesForCommit(CommitDescriptor commit) throws StorageException {
		ResultListCallback<RepositoryChangeEntry> callback = new ResultListCallback<>();
		store.scan(getCommitKeyPrefix(commit), callback);
		return callback.getResultOrThrowException();
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		store.performWithLock(() -> {
			List<String> keysToRemove = new ArrayList<>();
			for (Map.Entry<String, Long> branchAndTimestamp : timestampByBranch.entrySet()) {
				String branchName = branchAndTimestamp.getKey();
				long rollbackTimestamp = branchAndTimestamp.getValue();
				String branchPrefix = getBranchKeyPrefix(branchName);
				List<String> commitKeys = new ArrayList<>();
				store.scanKeys(branchPrefix, new StringKeyCollectingCallback(commitKeys));
				for (String key : commitKeys) {
					String timestampAndPath = StringUtils.stripPrefix(key, branchPrefix);
					int separatorIndex = timestampAndPath.indexOf(COMMIT_KEY_SEPARATOR);
					if (Long.parseLong(timestampAndPath.substring(0, separatorIndex)) <= rollbackTimestamp) {
						continue;
					}
					keysToRemove.add(key);
					// The key by path is removed only if it still holds an entry of a rolled back commit.
					String pathKey = PATH_KEY_PREFIX + timestampAndPath.substring(separatorIndex + 1);
					byte[] pathValue = store.getWithString(pathKey);
					if (pathValue != null) {
						CommitDescriptor commit = StorageUtils.<RepositoryChangeEntry> deserialize(pathValue).getCommit();
						if (commit.getBranchName().equals(branchName) && commit.getTimestamp() > rollbackTimestamp) {
							keysToRemove.add(pathKey);
						}
					}
				}
			}
			store.removeWithStrings(keysToRemove);
		});
	}
}
