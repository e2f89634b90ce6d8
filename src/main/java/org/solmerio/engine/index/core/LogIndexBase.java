package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index for storing short and detailed logs.
 * 
 * @param <SHORT_LOG_ENTRY> The concrete log entry type which uses the timestamp
 *            as primary key.
 */
public abstract class LogIndexBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
        extends IndexBase implements IRollbackableIndex {

	/** Key under which the log level frequencies are stored. */
	private static final byte[] FREQUENCIES_KEY = { (byte) 0xff };

	/**
	 * Every method that writes short entries, frequencies or bulk removals takes this named store
	 * lock. This keeps a timestamp check and its put, or a removal and its recount, from
	 * interleaving with each other.
	 */
	private static final String LOCK_NAME = "lock";

	/**
	 * The storage prefix of the partition that stores detailed logs. This has to be
	 * different from all the values of {@link EIndexLogLevel#storagePrefix}.
	 */
	private static final byte[] DETAIL_PARTITION_PREFIX = ByteArrayUtils.longToByteArray(4);

	/**
	 * Constructor
	 */
	protected LogIndexBase(IStore store) {
		super(store);
	}

	/** Returns the number of logs of each log level for the current entry set. */
	public int[] getLogLevelFrequencies() throws StorageException {
		// The frequency array is indexed by EIndexLogLevel ordinal. An index with no stored
		// frequencies yields all zeros, one slot per level.
		byte[] binaryBlob = store.get(FREQUENCIES_KEY);
		if (binaryBlob == null) {
			return new int[EIndexLogLevel.values().length];
		}
		return StorageUtils.deserialize(binaryBlob);
	}

	/**
	 * Stores a new log entry. The {@code shortLog} is guaranteed to be updated
	 * with the assigned timestamp.
	 * 
	 * @param detailedLog the detailed log, may be null.
	 * @param shortLog the entry. The timestamp will be set by this method.
	 */
	public void insertLog(SHORT_LOG_ENTRY shortLog, DETAILED_LOG_ENTRY detailedLog) throws StorageException {
		// The short entry is stored first because its timestamp may be moved forward. The detailed
		// log then takes the adjusted value, so both share one timestamp. The detailed write
		// happens outside the lock.
		insertEntryWithTimeAdjustment(shortLog);
		if (detailedLog != null) {
			detailedLog.setTimestamp(shortLog.getTimestamp());
			byte[] timestampKey = makeTimestampKey(DETAIL_PARTITION_PREFIX, detailedLog.getTimestamp());
			store.put(timestampKey, StorageUtils.serialize(detailedLog));
		}
	}

	/**
	 * Constructs a key for the given logLevel at the given timestamp
	 */
	public static byte[] makeTimestampKey(EIndexLogLevel logLevel, long timestamp) {
		return makeTimestampKey(logLevel.storagePrefix, timestamp);
	}

	/**
	 * Constructs a key for the given key prefix at the given timestamp
	 */
	private static byte[] makeTimestampKey(byte[] keyPrefix, long timestamp) {
		// A level key is the one-byte level prefix followed by the 8 timestamp bytes. For example,
		// WARN at timestamp t gives 9 bytes starting with 2. getTimestampFromKey relies on the
		// timestamp being the last 8 bytes.
		return ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.longToByteArray(timestamp));
	}

	/**
	 * Adds the log and prevents duplicate timestamps by using a store lock and
	 * incrementing the timestamp until it is unused.
	 */
	private void insertEntryWithTimeAdjustment(SHORT_LOG_ENTRY shortLogEntry) throws StorageException {

		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			// Timestamps must be unique across all levels, not just within one, because reads by
			// timestamp probe every level and detailed logs are keyed by timestamp alone. Example:
			// with entries at 1000 (INFO) and 1001 (ERROR), a new entry stamped 1000 is stored at
			// 1002.
			long currentTimestamp = shortLogEntry.getTimestamp();

			while (true) {
				long tempTimestamp = currentTimestamp;
				List<byte[]> keysToCheck = CollectionUtils.map(EIndexLogLevel.values(), e -> makeTimestampKey(e, tempTimestamp));
				if (CollectionUtils.allMatch(store.get(keysToCheck), Objects::isNull)) {
					shortLogEntry.setTimestamp(currentTimestamp);
					EIndexLogLevel level = EIndexLogLevel.fromLogEntry(shortLogEntry);

					int[] frequencies = getLogLevelFrequencies();
					frequencies[level.ordinal()]++;

					// The entry and the updated count go into one put, so the count stays in step
					// with the stored entries.
					PairList<byte[], byte[]> values = PairList.from(makeTimestampKey(level, currentTimestamp),
							StorageUtils.serialize(shortLogEntry));
					values.add(FREQUENCIES_KEY, StorageUtils.serialize(frequencies));

					store.put(values);
					break;
				}
				currentTimestamp++;
			}
		} finally {
			lock.unlock();
		}
	}

	/** Returns the detailed log with the given timestamp. */
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		byte[] bytes = store.get(makeTimestampKey(DETAIL_PARTITION_PREFIX, timestamp));
		return StorageUtils.deserialize(bytes);
	}

	/** Returns the detailed logs with the given timestamps */
	public List<DETAILED_LOG_ENTRY> getDetailedLogs(List<Long> timestamps) throws StorageException {
		List<byte[]> bytes = store.get(CollectionUtils.map(timestamps,
				timestamp -> makeTimestampKey(DETAIL_PARTITION_PREFIX, timestamp)));
		return CollectionUtils.mapWithException(bytes, StorageUtils::deserialize);
	}

	/** Returns the short logs with the given timestamps */
	public List<SHORT_LOG_ENTRY> getShortLogs(List<Long> timestamps) throws StorageException {
		return CollectionUtils.mapWithException(timestamps, this::getFirstMatchingShortLogEntry);
	}

	/** Returns the short entry for the given {@link Long timestamp} or null. */
	@SuppressWarnings("unchecked")
	private SHORT_LOG_ENTRY getFirstMatchingShortLogEntry(Long timestamp) throws StorageException {
		// Levels are probed in enum order and the first hit is returned. Insertion keeps
		// timestamps unique across levels, so at most one level should match. Returns null when
		// none match.
		List<byte[]> keysToCheck = CollectionUtils.map(EIndexLogLevel.values(), e -> makeTimestampKey(e, timestamp));
		for (byte[] key : keysToCheck) {
			byte[] serializedValue = store.get(key);
			if (serializedValue != null) {
				return StorageUtils.deserialize(serializedValue);
			}
		}
		return null;
	}

	/** Clears the entire index. */
	public void clearAll() throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			StorageUtils.clearStore(store);
		} finally {
			lock.unlock();
		}
	}

	/** Returns all entries of the given level between the given start and end timestamps. */
	@SuppressWarnings("unchecked")
	public List<SHORT_LOG_ENTRY> getEntries(EIndexLogLevel level, long start, long end) throws StorageException {
		ResultListCallback<SHORT_LOG_ENTRY> callback = new ResultListCallback<>();

		// Both bounds carry the same level prefix, so the scan stays inside that level's
		// partition.
		byte[] startKey = makeTimestampKey(level.storagePrefix, start);
		byte[] endKey = makeTimestampKey(level.storagePrefix, end);

		store.scan(startKey, endKey, callback);

		List<SHORT_LOG_ENTRY> result = callback.getResultOrThrowException();
		// Sorted by the entry type's natural order, so the order in which the scan delivers
		// results does not matter.
		Collections.sort(result);
		return result;
	}

	/**
	 * Deletes all logs with a key being part of the provided list and adjusts the
	 * frequencies of the log levels.
	 */
	public void delete(List<byte[]> logsKeysToDelete) throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			// Threshold 0 removes every given key together with the detailed log for its
			// timestamp. The given keys must be level keys with the timestamp in their last 8
			// bytes.
			purge(logsKeysToDelete, 0);

			// recalculate frequencies from what's left in the store
			int[] newFrequencies = new int[ELogLevel.values().length];
			// Counts are recomputed by listing each level's keys rather than decremented, so
			// listed keys that did not exist do not skew them.
			for (EIndexLogLevel level : EIndexLogLevel.values()) {
				newFrequencies[level.ordinal()] = StorageUtils.listKeysStartingWith(level.storagePrefix,
						store).size();
			}
			store.put(FREQUENCIES_KEY, StorageUtils.serialize(newFrequencies));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Cleans up old and unnecessary entries.
	 * 
	 * @param thresholdPerLevel Number of entries to keep per level. Entries above the
	 *            limit will be removed (including detailed logs) and the frequencies
	 *            will be updated accordingly.
	 */
	public void purge(int thresholdPerLevel) throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			int[] newFrequencies = new int[ELogLevel.values().length];
			for (EIndexLogLevel level : EIndexLogLevel.values()) {
				// Example: 10 WARN keys and threshold 3 remove the first 7 listed keys and their
				// detailed logs, and record 3.
				List<byte[]> keys = StorageUtils.listKeysStartingWith(level.storagePrefix, store);
				newFrequencies[level.ordinal()] = purge(keys, thresholdPerLevel);
			}
			store.put(FREQUENCIES_KEY, StorageUtils.serialize(newFrequencies));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes the short log entries and their detailed logs above the provided
	 * threshold. Timestamps are used to compute associated detailed log partition keys.
	 */
	private int purge(List<byte[]> shortEntryKeysToRemove, int thresholdPerLevel) throws StorageException {
		// thresholdPerLevel must not be negative, or the subList below fails. Returns the number
		// of keys left, which is the full size when nothing is over the threshold.
		if (shortEntryKeysToRemove.size() <= thresholdPerLevel) {
			return shortEntryKeysToRemove.size();
		}

		// The keys kept are the last thresholdPerLevel in list order; which entries those are
		// depends on the order the caller supplies.
		shortEntryKeysToRemove = shortEntryKeysToRemove.subList(0, shortEntryKeysToRemove.size() - thresholdPerLevel);
		List<byte[]> keysToRemove = new ArrayList<>(shortEntryKeysToRemove);
		for (byte[] key : shortEntryKeysToRemove) {
			// Detailed logs share the short entry's timestamp, so their keys are rebuilt from it
			// instead of being looked up.
			byte[] detailEntryKey = makeTimestampKey(DETAIL_PARTITION_PREFIX, getTimestampFromKey(key));
			keysToRemove.add(detailEntryKey);
		}

		store.remove(keysToRemove);
		return thresholdPerLevel;
	}

	/**
	 * Retrieves the timestamp from a given storage key in the form of
	 * [partition-marker][timestamp].
	 */
	private static long getTimestampFromKey(byte[] key) {
		// the storage key has the marker at the first position and the value next to it
		// the value is always a long with 8 bytes, so we can compute the timestamp from
		// the key as the following
		byte[] timestampPart = Arrays.copyOfRange(key, (key.length - 8), key.length);
		return ByteArrayUtils.byteArrayToLong(timestampPart);
	}

	/** No-op. */
	@Override
	public void performRollback(Map<String, Long> forkTimestampPerBranch, UUID persistenceId) {
		// NO-OP
	}

	/**
	 * All log levels under which short log entries are stored.
	 */
	public enum EIndexLogLevel {

		/** Entries without warnings, errors or fatal entries. */
		INFO(1),

		/**
		 * Warnings, including report parsing warnings and warnings from the log.
		 */
		WARN(2),

		/** Errors. */
		ERROR(3),

		/**
		 * Failed runs and fatal entries in the log (not available for interactions).
		 */
		FATAL(4);

		/**
		 * The prefix value used for storing log entries under a certain logLevel.
		 */
		private final byte[] storagePrefix;

		/** Constructor */
		EIndexLogLevel(int storagePrefixValue) {
			// Prefixes are the single bytes 1 to 4. They must stay distinct from each other, from
			// the detail partition prefix and from the frequencies key, or scans and counts by
			// prefix would mix partitions.
			this.storagePrefix = new byte[] { (byte) storagePrefixValue };
		}

		/** factory method to create from the given {@link ShortLogEntryBase short log}. */
		public static EIndexLogLevel fromLogEntry(ShortLogEntryBase shortLog) {
			// Checks run from most to least severe, so the highest severity present wins: 1 error
			// and 5 warnings give ERROR. A failed worker log is FATAL regardless of its counts.
			if (shortLog instanceof ShortWorkerLog && ((ShortWorkerLog) shortLog).hasFailed()) {
				return FATAL;
			}
			if (shortLog.getFatalCount() > 0) {
				return FATAL;
			}
			if (shortLog.getErrorCount() > 0) {
				return ERROR;
			}
			if (shortLog.getWarningCount() > 0) {
				return WARN;
			}
			return INFO;
		}
	}

}
