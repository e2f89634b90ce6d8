package org.solmerio.engine.service.index;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.repository.ResultListCallback;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An index module for logging the users accessing a specific project across time.
 */
@Index(name = ProjectUserActivityIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED, EStorageOption.BACKUP})
public class ProjectUserActivityIndex extends IndexBase implements IGlobalIndex {

	/** name of this index */
	public static final String INDEX_NAME = "project-user-activity";

	/** Separator between the project ID and the timestamp in keys. */
	private static final byte[] SEPARATOR = { 0 };

	/** Constructor. */
	public ProjectUserActivityIndex(IStore store) {
		super(store);
	}

	/**
	 * Record an activity of the given users accessing the given project. key is composed of the project ID, followed by
	 * a separator and the timestamp truncated to 00:00, entries contain a *unique* list of hashed usernames who accessed
	 * the project at the respective day.
	 *
	 * Usernames are hashed with MD5 to avoid breaches of personal privacy by revealing the users who accessed certain
	 * projects.
	 */
	public void recordActivity(PublicProjectId project, Collection<String> usernames,
			long timestamp) throws StorageException {
		long timestampAtStartOfDay = truncateToStartOfDay(Instant.ofEpochMilli(timestamp));
		byte[] key = makeKey(timestampAtStartOfDay, project);

		// The lock is on the project, not on the day key, so all read-modify-write updates for one
		// project are serialized and no concurrent update is lost.
		Lock lock = store.obtainLock(project.toString());
		try {
			lock.lock();
			// Values are sets, so repeated names, within one call or across calls on the same day,
			// are stored once. An empty collection still writes an entry.
			HashSet<String> value = deserialize(store.get(key));
			value.addAll(anonymize(usernames));

			store.put(key, StorageUtils.serialize(value));
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Replaces usernames by their MD5 hashes.
	 *
	 * Usernames are hashed with MD5 to avoid breaches of personal privacy by revealing the users who accessed certain
	 * projects.
	 */
	private static Collection<String> anonymize(Collection<String> usernames) {
		return CollectionUtils.map(usernames, Digester::createMD5Digest);
	}

	/** Returns key for the given project id and timestamp composed as described in {@link #recordActivity} */
	private static byte[] makeKey(long timestamp, PublicProjectId project) {
		return ByteArrayUtils.concat(
				StringUtils.stringToBytes(project.toString()), SEPARATOR, ByteArrayUtils.longToByteArray(timestamp));
	}

	private static long truncateToStartOfDay(Instant timestamp) {
		// Truncation by Instant is in UTC. For example, 90_000_000 becomes 86_400_000.
		return timestamp.truncatedTo(ChronoUnit.DAYS).toEpochMilli();
	}

	/**
	 * Computes the total number of users who accessed any of the given projects between the given timestamps,
	 * excluding the given users.
	 * <p>
	 * Unique users are hashed with MD5 to avoid breaches of personal privacy by revealing the users who accessed certain
	 * projects, therefore the exclusion list is hashed, as well.
	 */
	public Integer getNumberOfUniqueUsers(List<PublicProjectId> projects, Instant startTimestamp,
			Instant endTimestamp, Set<String> excludedUsers) throws StorageException {
		Set<String> uniqueUsers = new HashSet<>();

		for (PublicProjectId project : projects) {
			// The union counts a user who accessed several projects only once. An empty project
			// list yields 0.
			uniqueUsers.addAll(getUniqueUsers(project, startTimestamp, endTimestamp));
		}
		// Stored names are hashes, so the exclusions must be hashed the same way to match.
		uniqueUsers.removeAll(anonymize(excludedUsers));

		return uniqueUsers.size();
	}

	/**
	 * Collects all unique users who accessed the given project between the given timestamps.
	 * <p>
	 * Unique users are hashed with MD5 to avoid breaches of personal privacy by revealing the users who accessed certain
	 * projects.
	 */
	public Set<String> getUniqueUsers(PublicProjectId project, Instant startTimestamp,
			Instant endTimestamp) throws StorageException {
		byte[] startKey = makeKey(truncateToStartOfDay(startTimestamp), project);
		// One millisecond past the end day's start, so that day's key timestamp lies before the
		// end key. For example, an end of 86_405_000 truncates to 86_400_000, giving 86_400_001.
		byte[] endKey = makeKey(truncateToStartOfDay(endTimestamp) + 1, project);

		ResultListCallback<HashSet<String>> callback = new ResultListCallback<>();
		store.scan(startKey, endKey, callback);
		return CollectionUtils.unionSetAll(callback.getResultOrThrowException());
	}

	/** Deserialize to a set or create an empty one if no value is present */
	@SuppressWarnings("unchecked")
	private static HashSet<String> deserialize(byte[] valueBytes) throws StorageException {
		// A null value means no activity has been recorded for that day yet.
		if (valueBytes == null) {
			return new HashSet<String>();
		}
		return (HashSet<String>) StorageUtils.deserialize(valueBytes);
	}

	/**
	 * Removes data older than the given {@link Instant}
	 */
	public void purgeEntriesOlderThan(Instant thresholdTimestamp) throws StorageException {
		List<byte[]> keys = StorageUtils.listKeys(store);
		List<byte[]> keysToDelete = CollectionUtils.filter(keys, key -> hasTimestampOlderThan(key, thresholdTimestamp));
		store.remove(keysToDelete);
	}

	private static boolean hasTimestampOlderThan(byte[] key, Instant thresholdTimestamp) {
		// The timestamp is always the last Long.BYTES bytes of the key, so this works for project
		// IDs of any length.
		byte[] timestampBytes = Arrays.copyOfRange(key, key.length - Long.BYTES, key.length);
		Instant timestamp = Instant.ofEpochMilli(ByteArrayUtils.byteArrayToLong(timestampBytes));
		// Keys hold the start of day, so a whole day is removed once its start is before the
		// threshold. For example, a threshold of 86_405_000 removes the day starting at
		// 86_400_000.
		return timestamp.isBefore(thresholdTimestamp);
	}
}
