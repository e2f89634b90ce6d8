package org.solmerio.engine.index.base;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ICommitAssociatedObject;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for indexes that hold one {@link ICommitAssociatedObject} per commit, stored under the commit's key
 * ({@link CommitDescriptor#toBranchTimestampKey()}).
 *
 * @param <T>
 *            the type of the values
 */
public abstract class CommitAssociationIndexBase<T extends ICommitAssociatedObject> extends IndexBase
		implements ICommitAssociationIndex<T>, IRollbackableIndex {

	/** Constructor. */
	protected CommitAssociationIndexBase(IStore store) {
		super(store);
	}

	/** Returns the commits whose values were added or changed in the given delta of such an index. */
	public static List<CommitDescriptor> deltaToCommits(KeyDelta delta) {
		List<CommitDescriptor> commits = new ArrayList<>();
		for (byte[] key : delta.getAddedOrChangedKeysAsBytes()) {
			commits.add(CommitDescriptor.fromBranchTimestampKey(key));
		}
		return commits;
	}

	/** Stores the value under its commit, replacing an existing value. */
	public void setEntry(T entry) throws StorageException {
		store.put(entry.getCommit().toBranchTimestampKey(), StorageUtils.serialize(entry));
	}

	/** {@inheritDoc} */
	@Override
	public @Nullable T getEntry(CommitDescriptor commit) throws StorageException {
		return StorageUtils.deserialize(store.get(commit.toBranchTimestampKey()));
	}

	/** {@inheritDoc} */
	@Override
	public List<@Nullable T> getEntries(List<? extends CommitDescriptor> commits) throws StorageException {
		List<byte[]> keys = new ArrayList<>(commits.size());
		for (CommitDescriptor commit : commits) {
			keys.add(commit.toBranchTimestampKey());
		}
		List<@Nullable T> result = new ArrayList<>(commits.size());
		for (byte[] value : store.get(keys)) {
			result.add(StorageUtils.deserialize(value));
		}
		return result;
	}

	/**
	 * Returns the values of all branches whose commit timestamps lie between the given ones (both inclusive),
	 * ordered by commit.
	 */
	public List<T> getEntries(long fromTimestamp, long toTimestamp) throws StorageException {
		List<T> result = new ArrayList<>();
		for (T entry : getAllEntries()) {
			long timestamp = entry.getCommit().getTimestamp();
			if (timestamp >= fromTimestamp && timestamp <= toTimestamp) {
				result.add(entry);
			}
		}
		result.sort(Comparator.comparing(ICommitAssociatedObject::getCommit));
		return result;
	}

	/** Returns the values of all commits. */
	private List<T> getAllEntries() throws StorageException {
		PairList<String, byte[]> keysAndValues = StorageUtils.listStringKeysAndValues(store);
		return StorageUtils.deserializeValues(keysAndValues.getSecondList());
	}

	/** Returns the newest commit timestamp of all branches, or 0 if the index is empty. */
	public long getNewestTimestamp() throws StorageException {
		return getAllEntries().stream().mapToLong(entry -> entry.getCommit().getTimestamp()).max().orElse(0);
	}

	/** Returns the oldest commit timestamp of all branches, or 0 if the index is empty. */
	public long getOldestTimestamp() throws StorageException {
		return getAllEntries().stream().mapToLong(entry -> entry.getCommit().getTimestamp()).min().orElse(0);
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		store.performWithLock(() -> {
			List<byte[]> keysToRemove = new ArrayList<>();
			for (byte[] key : StorageUtils.listKeys(store)) {
				CommitDescriptor commit = CommitDescriptor.fromBranchTimestampKey(key);
				Long rollbackTimestamp = timestampByBranch.get(commit.getBranchName());
				if (rollbackTimestamp != null && commit.getTimestamp() > rollbackTimestamp) {
					keysToRemove.add(key);
				}
			}
			store.remove(keysToRemove);
		});
	}
}
