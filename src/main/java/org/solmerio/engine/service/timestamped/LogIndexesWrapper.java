package org.solmerio.engine.service.timestamped;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.WorkerLogDigestIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.index.shared.ShortWorkerLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Wraps a list of delegate indexes and runs all queries on this list, merging
 * results from each index.
 * 
 * @param <SHORT_LOG_ENTRY>
 *            Type of log entries in short format.
 * @param <DETAILED_LOG_ENTRY>
 *            Type of log entries in detailed format.
 */
public class LogIndexesWrapper<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase> {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Log indexes whose contents are returned by the wrapper */
	private final PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> delegates;

	/**
	 * Digest indexes to find occurrences of short logs for worker log collapsing
	 */
	private final Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes;

	/** Minimum log level to retrieve */
	private final ELogLevel minLogLevel;

	/** Constructor. */
	public LogIndexesWrapper(
			PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes,
			ELogLevel minLogLevel) {
		this(logIndexes, Collections.emptyMap(), minLogLevel);
	}

	/** Constructor. */
	public LogIndexesWrapper(
			PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> logIndexes,
			Map<PublicProjectId, WorkerLogDigestIndexBase> digestIndexes, ELogLevel minLogLevel) {
		delegates = logIndexes;
		this.digestIndexes = digestIndexes;
		// No level (the delete endpoints' optional parameter) means all levels.
		this.minLogLevel = Objects.requireNonNullElse(minLogLevel, ELogLevel.INFO);

		// Only these three levels have a case in the per-index switch below. Any other level would
		// silently yield no entries, so it is rejected here.
		if (!EnumSet.of(ELogLevel.INFO, ELogLevel.ERROR, ELogLevel.WARN).contains(this.minLogLevel)) {
			throw new IllegalArgumentException("Unsupported value for minimum log level");
		}
	}

	/** Queries all delegate indexes and merges the resulting entry lists. */
	public List<SHORT_LOG_ENTRY> getEntries(long startTimestamp, long endTimestamp, boolean newestEntriesFirst)
			throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		for (Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> next : getAllProjectsAndIndexes()) {
			result.addAll(getEntries(next, minLogLevel, startTimestamp, endTimestamp));
		}

		// Each index's entries are appended in index order, so a single sort over the merged list
		// is needed.
		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}

		return CollectionUtils.sort(result, entryComparator);
	}

	/** Get entries for a single log index. */
	private List<SHORT_LOG_ENTRY> getEntries(
			Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> indexWithProjectId,
			ELogLevel minLogLevel, long startTimestamp, long endTimestamp) throws StorageException {
		PublicProjectId projectId = indexWithProjectId.getFirst();
		LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index = indexWithProjectId.getSecond();

		List<SHORT_LOG_ENTRY> result = new ArrayList<>();

		// The cases fall through on purpose. INFO also collects WARN and ERROR, and WARN also
		// collects ERROR, so each minimum level includes every more severe one: ERROR includes
		// FATAL, where failed runs are stored.
		switch (minLogLevel) {
		case INFO:
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.INFO, startTimestamp, endTimestamp));
		case WARN:
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.WARN, startTimestamp, endTimestamp));
		case ERROR:
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.ERROR, startTimestamp, endTimestamp));
			result.addAll(index.getEntries(LogIndexBase.EIndexLogLevel.FATAL, startTimestamp, endTimestamp));
			break;
		default:
			// can not happen, we rule out other values in the constructor
		}

		// Update the project ID on the log entries
		for (SHORT_LOG_ENTRY entry : result) {
			// Overwrites the project ID on each returned entry with the one paired with this
			// index, so entries in the merged list still show their project.
			entry.setProjectId(projectId);
		}
		return result;
	}

	/**
	 * Queries all indexes for a detailed log at the given timestamp, returns first
	 * result or <code>null</code> if none found.
	 */
	public DETAILED_LOG_ENTRY getDetailedLog(long timestamp) throws StorageException {
		// Indexes are queried in delegate order, and the first non-null detailed log is returned.
		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			DETAILED_LOG_ENTRY detailedLog = next.getDetailedLog(timestamp);
			if (detailedLog != null) {
				// we expect one match only, so return first
				return detailedLog;
			}
		}
		return null;
	}

	/**
	 * Queries all delegate indexes, collapses worker logs, and merges the resulting
	 * entry lists.
	 */
	public List<SHORT_LOG_ENTRY> getCollapsedEntries(long startTimestamp, long endTimestamp,
			long oldestTimestamp, boolean newestEntriesFirst) throws StorageException {
		List<SHORT_LOG_ENTRY> result = new ArrayList<>();
		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}

		for (Pair<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> next : getAllProjectsAndIndexes()) {
			List<SHORT_LOG_ENTRY> entries = getEntries(next, minLogLevel, startTimestamp, endTimestamp);
			if (CollectionUtils.isNullOrEmpty(entries)) {
				continue;
			}

			// Only the first entry's type is checked. All entries of one index are treated as
			// sharing that type.
			if (entries.get(0) instanceof ShortWorkerLog) {
				/*
				 * This is a workaround to handle different types of logs in a generic way (i.e.
				 * worker logs are only present for worker log index). We need to insert the
				 * cast in order not to need duplicate code.
				 */
				@SuppressWarnings("unchecked")
				List<SHORT_LOG_ENTRY> sortedEntries = CollectionUtils.sort(entries, entryComparator);
				// With the three-argument constructor the map is empty and get returns null.
				// collapseWorkerLogs then returns the entries uncollapsed.
				result.addAll((List<SHORT_LOG_ENTRY>) collapseWorkerLogs(digestIndexes.get(next.getFirst()),
						(List<ShortWorkerLog>) (List<?>) sortedEntries, oldestTimestamp));
			} else {
				result.addAll(entries);
			}
		}

		// Collapsed and plain lists from several indexes are concatenated, so the result needs
		// sorting again.
		return CollectionUtils.sort(result, entryComparator);
	}

	/**
	 * Collapses worker logs for a given short logs list. Returns a new list of Short
	 * logs.
	 */
	private static List<? extends ShortWorkerLog> collapseWorkerLogs(WorkerLogDigestIndexBase digestIndex,
			List<ShortWorkerLog> shortLogs, long oldestTimestamp) throws StorageException {
		if (digestIndex == null) {
			LOGGER.error("Empty digest index given");
			return shortLogs;
		}

		// Keyed by log timestamp; each value lists the timestamps of all occurrences of the same
		// log.
		ListMap<Long, Long> occurrencesMap = digestIndex.getOccurrences(shortLogs);

		Set<Long> timestampsToSkip = new HashSet<>();
		// This filter keeps state and depends on visiting order. Example: if 10, 20 and 30 all map
		// to [10, 20, 30] and oldestTimestamp is 15, only the entry at 20 is kept, carrying all
		// three occurrences.
		return CollectionUtils.filter(shortLogs, log -> {
			long timestamp = log.getTimestamp();
			if (timestampsToSkip.contains(timestamp)) {
				return false;
			}
			// Logs without digest data are always kept.
			if (!occurrencesMap.containsCollection(timestamp)) {
				return true;
			}

			List<Long> occurrences = occurrencesMap.getCollection(timestamp);

			// get first occurrence that is not older than oldestTimestamp
			Optional<Long> oldestTimestampToDisplay = occurrences.stream()
					.filter(occurrence -> occurrence >= oldestTimestamp).findFirst();

			// skip all older entries
			timestampsToSkip.addAll(occurrences);

			// A log is kept only if it is that occurrence. When no occurrence is at or after
			// oldestTimestamp, the whole group is hidden.
			boolean shouldDisplayLogEntry = oldestTimestampToDisplay
					.map(occurrence -> occurrence == timestamp).orElse(false);
			if (shouldDisplayLogEntry) {
				log.setOccurrences(occurrences);
			} else {
				// keep the occurrence to display out of the skip list, so that it
				// is shown when reached
				oldestTimestampToDisplay.ifPresent(timestampsToSkip::remove);
			}
			return shouldDisplayLogEntry;
		});
	}

	/** Deletes the given entries from all delegates */
	public void deleteLogEntries(List<SHORT_LOG_ENTRY> entriesToDelete) throws StorageException {
		// Keys depend only on level and timestamp, not on the entry's project ID, and every
		// delegate receives the full key list.
		List<byte[]> keysToDelete = new ArrayList<>();
		for (SHORT_LOG_ENTRY shortWorkerLog : entriesToDelete) {
			LogIndexBase.EIndexLogLevel level = LogIndexBase.EIndexLogLevel.fromLogEntry(shortWorkerLog);
			byte[] keyToDelete = LogIndexBase.makeTimestampKey(level, shortWorkerLog.getTimestamp());
			keysToDelete.add(keyToDelete);
		}

		for (LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> next : getAllIndexes()) {
			next.delete(keysToDelete);
		}
	}

	/**
	 * Returns all log indexes.
	 */
	public List<LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllIndexes() {
		return delegates.extractSecondList();
	}

	/** Returns all log indexes together with their project IDs. */
	public PairList<PublicProjectId, LogIndexBase<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY>> getAllProjectsAndIndexes() {
		return delegates;
	}
}
