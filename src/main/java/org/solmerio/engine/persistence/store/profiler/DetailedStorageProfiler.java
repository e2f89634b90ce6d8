package org.solmerio.engine.persistence.store.profiler;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Storage profiler that also keeps statistics per store and kind of operation. */
public class DetailedStorageProfiler extends StorageProfiler {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Whether each operation is logged (at debug level). */
	private final boolean logOperations;

	/** The statistics by store name and operation. */
	private final Map<String, Map<EStoreOperation, StoreOperationStatistics>> statisticsByStore = new HashMap<>();

	/** Constructor. */
	public DetailedStorageProfiler(boolean logOperations) {
		this.logOperations = logOperations;
	}

	/** {@inheritDoc} */
	@Override
	protected void record(String storeName, EStoreOperation operation, long durationNanos, long keys,
			long keyBytes, long valueBytes) {
		super.record(storeName, operation, durationNanos, keys, keyBytes, valueBytes);
		StoreOperationStatistics statistics;
		synchronized (statisticsByStore) {
			statistics = statisticsByStore.computeIfAbsent(storeName, name -> new EnumMap<>(EStoreOperation.class))
					.computeIfAbsent(operation, key -> new StoreOperationStatistics());
		}
		statistics.addOperation(durationNanos, keys, keyBytes, valueBytes);
		if (logOperations) {
			LOGGER.debug("{} on {}: {} keys, {} ns", operation, storeName, keys, durationNanos);
		}
	}

	/** Returns the statistics by store name and operation. */
	public Map<String, Map<EStoreOperation, StoreOperationStatistics>> getOperationStatisticsByStore() {
		synchronized (statisticsByStore) {
			Map<String, Map<EStoreOperation, StoreOperationStatistics>> copy = new HashMap<>();
			statisticsByStore.forEach((store, statistics) -> copy.put(store, new EnumMap<>(statistics)));
			return copy;
		}
	}

	/** The kinds of store operations. */
	public enum EStoreOperation {

		/** Reading values by key. */
		GET,

		/** Writing values. */
		PUT,

		/** Removing keys. */
		REMOVE,

		/** Scanning keys and values. */
		SCAN,

		/** Scanning keys only. */
		SCAN_KEYS
	}
}
