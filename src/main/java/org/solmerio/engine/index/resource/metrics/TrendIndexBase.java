package org.solmerio.engine.index.resource.metrics;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of indexes that keep a value per key whose history over the commits forms a trend (stores with
 * {@link org.solmerio.engine.persistence.index.schema.EStorageOption#COMMIT_ISOLATED}): each value is stored under its
 * key and the commit it belongs to, so a rollback removes the values of the commits after the rollback point.
 * Subclasses define how values are stored.
 */
public abstract class TrendIndexBase<T> extends ValueIndexBase<T> implements IRollbackableIndex {

	/** Separates the key of a value from the key of its commit. */
	private static final char COMMIT_SEPARATOR = (char) CommitDescriptor.SEPARATOR[0];

	/** Constructor. */
	protected TrendIndexBase(IStore store) {
		super(store);
	}

	/** Stores the given values of the keys as their values at the commit. */
	public void setValues(CommitDescriptor commit, PairList<String, T> values) throws StorageException {
		String commitKey = new String(commit.toBranchTimestampKey(), StandardCharsets.UTF_8);
		PairList<String, T> entries = new PairList<>();
		for (int i = 0; i < values.size(); i++) {
			entries.add(values.getFirst(i) + COMMIT_SEPARATOR + commitKey, values.getSecond(i));
		}
		setValues(entries);
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> keysToRemove = new ArrayList<>();
		for (String key : getAllKeys()) {
			CommitDescriptor commit = CommitDescriptor.fromBranchTimestampKey(
					key.substring(key.indexOf(COMMIT_SEPARATOR) + 1).getBytes(StandardCharsets.UTF_8));
			Long rollbackTimestamp = timestampByBranch.get(commit.getBranchName());
			if (rollbackTimestamp != null && commit.getTimestamp() > rollbackTimestamp) {
				keysToRemove.add(key);
			}
		}
		removeValues(keysToRemove);
	}

	/** The value of a trend at one point in time; ordered by time. */
	public record TrendEntry<T>(long timestamp, T value) implements Comparable<TrendEntry<T>> {

		@Override
		public int compareTo(TrendEntry<T> other) {
			return Long.compare(timestamp, other.timestamp);
		}
	}
}
