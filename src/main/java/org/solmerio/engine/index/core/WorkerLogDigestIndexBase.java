package org.solmerio.engine.index.core;

import com.google.common.base.Preconditions;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Manages a cache and counter for previously seen {@link WorkerLog}s. This is accomplished by creating and caching
 * digests (see {@link #createDigest(ShortWorkerLog, DetailedWorkerLog)}). A digest is based upon a WorkerLog's trigger
 * name and error count. If a worker log has a detailed version, the scheduling reason and the level and message of all
 * warning or higher log events are used to derive the counted entity.
 */
public abstract class WorkerLogDigestIndexBase extends IndexBase implements IRollbackableIndex {

	/**
	 * Key layout: a digest key is 'd' plus the digest bytes and holds the serialized, sorted list
	 * of timestamps. A timestamp key is 't' plus the timestamp bytes and holds the digest. The
	 * distinct prefixes keep the two key spaces apart, so listing keys by DIGEST_PREFIX sees only
	 * digest entries.
	 */
	private static final byte[] DIGEST_PREFIX = new byte[] { 'd' };
	private static final byte[] TIMESTAMP_PREFIX = new byte[] { 't' };
	/**
	 * Insert and purge take this same store lock, so a purge cannot write back a list that an
	 * insert has just extended.
	 */
	private static final String LOCK_NAME = "lock";

	protected WorkerLogDigestIndexBase(IStore store) {
		super(store);
	}

	/** Analyzes and inserts the digest for the given {@link WorkerLog} into the {@link WorkerLogDigestIndexBase}. */
	public void insertDigestForLogEntry(WorkerLogData workerLogData) throws StorageException {
		ShortWorkerLog shortWorkerLog = workerLogData.shortWorkerLog;
		byte[] digest = createDigest(shortWorkerLog, workerLogData.detailedWorkerLog);

		// The timestamp list is read, modified and written back. Without the lock, two inserts of
		// the same digest could both read the old list, and one timestamp would be lost.
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			@SuppressWarnings("unchecked")
			ArrayList<Long> timestamps = (ArrayList<Long>) StorageUtils.deserialize(store.get(makeDigestKey(digest)));
			if (timestamps == null) {
				timestamps = new ArrayList<>();
			}
			// Timestamps are not deduplicated, so inserting the same log twice stores its
			// timestamp twice.
			timestamps.add(shortWorkerLog.getTimestamp());

			Collections.sort(timestamps);

			store.put(makeDigestKey(digest), StorageUtils.serialize(timestamps));
			// A later insert with the same timestamp replaces this mapping.
			store.put(makeTimestampKey(shortWorkerLog.getTimestamp()), digest);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Creates a digest hash code based on the most relevant properties of the provided worker log.
	 */
	private static byte[] createDigest(ShortWorkerLog shortWorkerLog, DetailedWorkerLog detailedLog) {
		Hasher hasher = Hashing.murmur3_128().newHasher();
		hasher.putUnencodedChars(shortWorkerLog.getTriggerName());
		hasher.putInt(shortWorkerLog.getErrorCount());
		// Without a detailed log only trigger name and error count are hashed. A log with a
		// detailed version therefore never shares a digest with the same log without one.
		if (detailedLog == null) {
			return hasher.hash().asBytes();
		}

		hasher.putUnencodedChars(detailedLog.getSchedulingReason());

		// Sorting by message and level makes the hash independent of event order. Duplicates are dropped
		// first so that repeated events do not change the digest.
		List<LoggingEventTransport> sortedUniqueEvents = detailedLog.getLoggingEvents().stream().distinct()
				.filter(event -> event.getLevel().ordinal() >= ELogLevel.WARN.ordinal())
				.sorted(Comparator.comparing(LoggingEventTransport::getMessage)
						.thenComparingInt(event -> event.getLevel().ordinal()))
				.collect(Collectors.toList());

		for (LoggingEventTransport loggingEvent : sortedUniqueEvents) {
			hasher.putInt(loggingEvent.getLevel().ordinal());
			hasher.putUnencodedChars(loggingEvent.getMessage());
		}
		return hasher.hash().asBytes();
	}

	/**
	 * Returns, for each of the provided worker logs with a known digest, the timestamps of all logs sharing that
	 * digest.
	 */
	public ListMap<Long, Long> getOccurrences(List<ShortWorkerLog> logs) throws StorageException {
		// The store returns values in key order, so digests.get(i) belongs to logs.get(i). Logs
		// without a timestamp entry are left out of the result.
		List<byte[]> timestampKeys = CollectionUtils.map(logs, logEntry -> makeTimestampKey(logEntry.getTimestamp()));
		List<byte[]> digests = store.get(timestampKeys);

		List<byte[]> nonNullDigests = new ArrayList<>();
		List<Long> nonNullTimestamps = new ArrayList<>();
		for (int i = 0; i < digests.size(); i++) {
			byte[] digest = digests.get(i);
			if (digest != null) {
				nonNullDigests.add(digest);
				nonNullTimestamps.add(logs.get(i).getTimestamp());
			}
		}

		List<byte[]> digestKeys = CollectionUtils.map(nonNullDigests, WorkerLogDigestIndexBase::makeDigestKey);
		List<byte[]> occurrencesList = store.get(digestKeys);
		ListMap<Long, Long> occurrencesMap = new ListMap<>();
		// occurrencesList is aligned with nonNullTimestamps. Each value list also contains the
		// queried log's own timestamp.
		for (int i = 0; i < occurrencesList.size(); i++) {
			@SuppressWarnings("unchecked")
			List<Long> occurrences = (List<Long>) StorageUtils.deserialize(occurrencesList.get(i));
			if (occurrences != null) {
				occurrencesMap.addAll(nonNullTimestamps.get(i), occurrences);
			}
		}
		return occurrencesMap;
	}

	/**
	 * DIGEST_PREFIX followed by digest
	 */
	private static byte[] makeDigestKey(byte[] digest) {
		Preconditions.checkNotNull(digest);
		return ByteArrayUtils.concat(DIGEST_PREFIX, digest);
	}

	/** TIMESTAMP_PREFIX followed by timestamp */
	private static byte[] makeTimestampKey(long timestamp) {
		return ByteArrayUtils.concat(TIMESTAMP_PREFIX, ByteArrayUtils.longToByteArray(timestamp));
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// Nothing to do.
	}

	/**
	 * Removes all entries matching logs that were removed from the reference log index. Uses store-based locking to
	 * prevent problems with parallel log scheduling
	 */
	public void purgeRemovedEntries(LogIndexBase<ShortWorkerLog, DetailedWorkerLog> referenceLogIndex)
			throws StorageException {
		Lock lock = store.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			List<byte[]> digestKeys = StorageUtils.listKeysStartingWith(DIGEST_PREFIX, store);
			List<ArrayList<Long>> timestampLists = StorageUtils.deserializeValues(store.get(digestKeys));

			Set<Long> timestampsToPurge = computeTimestampsToPurge(referenceLogIndex, timestampLists);

			// Lists that become empty have their digest key removed entirely, so an empty list is
			// never left in the store.
			store.remove(CollectionUtils.map(timestampsToPurge, WorkerLogDigestIndexBase::makeTimestampKey));

			PairList<byte[], byte[]> updatedTimestamps = new PairList<>();
			Set<StorageKey> digestKeysToPurge = new HashSet<>();
			for (int i = 0; i < digestKeys.size(); i++) {
				ArrayList<Long> timestamps = timestampLists.get(i);
				timestamps.removeIf(timestampsToPurge::contains);
				byte[] digestKey = digestKeys.get(i);
				if (timestamps.isEmpty()) {
					digestKeysToPurge.add(new StorageKey(digestKey));
				} else {
					updatedTimestamps.add(digestKey, StorageUtils.serialize(timestamps));
				}
			}

			store.put(updatedTimestamps);
			store.remove(CollectionUtils.map(digestKeysToPurge, StorageKey::getKey));
		} finally {
			lock.unlock();
		}
	}

	/** Returns all timestamps for which the reference log index no longer holds a log. */
	private static Set<Long> computeTimestampsToPurge(LogIndexBase<ShortWorkerLog, DetailedWorkerLog> referenceLogIndex,
			List<ArrayList<Long>> timestampLists) throws StorageException {
		List<Long> uniqueTimestamps = timestampLists.stream().flatMap(Collection::stream).distinct()
				.collect(Collectors.toList());
		// shortLogs is aligned with uniqueTimestamps. A null entry means the reference index no
		// longer holds that log.
		List<ShortWorkerLog> shortLogs = referenceLogIndex.getShortLogs(uniqueTimestamps);
		Set<Long> timestampsToPurge = new HashSet<>();
		for (int i = 0; i < uniqueTimestamps.size(); i++) {
			if (shortLogs.get(i) == null) {
				timestampsToPurge.add(uniqueTimestamps.get(i));
			}
		}
		return timestampsToPurge;
	}

}
