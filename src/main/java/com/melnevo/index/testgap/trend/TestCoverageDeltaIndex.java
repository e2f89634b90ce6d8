package com.melnevo.index.testgap.trend;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The timestamps of the coverage uploads of each partition, by partition. */
@Index(name = TestCoverageDeltaIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class TestCoverageDeltaIndex extends SerializationBasedValueIndex<TreeSet<Long>> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "test-coverage-delta";

	/** Constructor. */
	public TestCoverageDeltaIndex(IStore store) {
		super(store);
	}

	/** Records an upload to the partition. */
	public void addCoverageUpload(String partition, long timestamp) throws StorageException {
		TreeSet<Long> timestamps = getValue(partition);
		if (timestamps == null) {
			timestamps = new TreeSet<>();
		}
		timestamps.add(timestamp);
		setValue(partition, timestamps);
	}

	/** Returns the time range of the uploads in [start, end] of each partition; empty for one without uploads. */
	public Map<String, CoverageUploadTimeRange> getCoverageUploadTimeRangesByPartition(long startTimestamp,
			long endTimestamp, List<String> partitions) throws StorageException {
		Map<String, CoverageUploadTimeRange> result = new HashMap<>();
		List<TreeSet<Long>> timestamps = getValues(partitions);
		for (int i = 0; i < partitions.size(); i++) {
			CoverageUploadTimeRange range = new CoverageUploadTimeRange();
			range.addAll(timestamps.get(i), startTimestamp, endTimestamp);
			result.put(partitions.get(i), range);
		}
		return result;
	}

	/** Returns the time range of the uploads in [start, end] of all partitions together. */
	public CoverageUploadTimeRange getCoverageUploadTimeRangesForAllPartitions(long startTimestamp, long endTimestamp)
			throws StorageException {
		CoverageUploadTimeRange range = new CoverageUploadTimeRange();
		PairList<String, TreeSet<Long>> entries = getAllEntries();
		for (int i = 0; i < entries.size(); i++) {
			range.addAll(entries.getSecond(i), startTimestamp, endTimestamp);
		}
		return range;
	}

	/** The oldest and newest of a set of coverage uploads. */
	public static class CoverageUploadTimeRange {

		/** The timestamp of the oldest upload; {@link Long#MAX_VALUE} without uploads. */
		private long oldestUploadTimestamp = Long.MAX_VALUE;

		/** The timestamp of the newest upload; {@link Long#MIN_VALUE} without uploads. */
		private long newestUploadTimestamp = Long.MIN_VALUE;

		/** Adds the upload at the timestamp. */
		public void addCoverageUploadTimestamp(long timestamp) {
			oldestUploadTimestamp = Math.min(oldestUploadTimestamp, timestamp);
			newestUploadTimestamp = Math.max(newestUploadTimestamp, timestamp);
		}

		/** Adds the uploads in [start, end]. */
		private void addAll(TreeSet<Long> timestamps, long startTimestamp, long endTimestamp) {
			if (timestamps != null && startTimestamp <= endTimestamp) {
				timestamps.subSet(startTimestamp, true, endTimestamp, true).forEach(this::addCoverageUploadTimestamp);
			}
		}

		/** Returns whether no upload was added. */
		public boolean hasNoCoverageUpload() {
			return newestUploadTimestamp < oldestUploadTimestamp;
		}

		/** Returns the timestamp of the oldest upload, 0 without uploads. */
		public long getOldestUploadTimestamp() {
			if (hasNoCoverageUpload()) {
				return 0;
			}
			return oldestUploadTimestamp;
		}

		/** Returns the timestamp of the newest upload, 0 without uploads. */
		public long getNewestUploadTimestamp() {
			if (hasNoCoverageUpload()) {
				return 0;
			}
			return newestUploadTimestamp;
		}
	}
}
