package org.solmerio.engine.persistence.index.collections;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.cache.StorageCacheBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.jspecify.annotations.NullMarked;

/**
 * A cache used by {@link DurableDistributedList}s for the index counters. This cache relies on the synchronized cache
 * access to prevent concurrent modification (the counters always need to be synchronized).
 */
@NullMarked
public class DurableListCounterCache extends StorageCacheBase {

	/**
	 * This map is not thread-safe. Callers must go through the synchronized cache access.
	 */
	private final Map<String, Integer> counterValuesByName = new HashMap<>();

	/** Returns the current counter value or loads it from the given loading function. */
	int getOrUpdateCounterValue(String counterName, SupplierWithException<Integer, StorageException> counterLoader)
			throws StorageException {
		// The loader runs only when no value is cached for the name.
		return CollectionUtils.computeIfAbsentWithException(counterValuesByName, counterName,
				name -> counterLoader.get());
	}

	/** Returns the current counter value or loads it from the given loading function and increments the cached value. */
	int getAndIncrementCounterValue(String counterName,
			SupplierWithException<Integer, StorageException> counterLoader) throws StorageException {
		int counterValue = getOrUpdateCounterValue(counterName, counterLoader);
		// A loaded value of 5 returns 5 and caches 6 for the next add.
		counterValuesByName.put(counterName, counterValue + 1);
		return counterValue;
	}

	/** Resets the counter value. */
	void resetCounterValue(String counterName) {
		// Caching 0 rather than removing the entry avoids a store scan on the next access.
		counterValuesByName.put(counterName, 0);
	}

	@Override
	public synchronized void invalidateThreadSafe() {
		// After clearing, each counter is rebuilt from the stored keys on its next use.
		counterValuesByName.clear();
	}
}
