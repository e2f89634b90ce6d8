package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A list where elements are stored durably under a store lock. The list can be read and written concurrently on
 * multiple workers.
 */
public class DurableDistributedList<T extends Serializable> {

	private final IStore store;

	private final byte[] keyPrefix;

	private final String counterName;

	private final Lock lock;

	private final SynchronizedCacheAccess<DurableListCounterCache> cacheAccess;

	DurableDistributedList(IStore store, String name, SynchronizedCacheAccess<DurableListCounterCache> cacheAccess) {
		this.store = store;
		this.keyPrefix = StringUtils.stringToBytes(name);
		this.counterName = "dlist-" + name;
		// The lock is obtained from the store under the counter name, so every instance with this
		// name shares it.
		this.lock = store.obtainLock(counterName);
		this.cacheAccess = cacheAccess;
	}

	/**
	 * Add the element. To prevent conflicts with concurrent add calls from different workers, all additions are
	 * synchronized.
	 */
	public void add(T element) throws StorageException {
		lock.lock();
		try {
			// On a cache miss the next index is rebuilt from the stored keys, so a fresh cache
			// continues after the highest stored element.
			int index = cacheAccess
					.getOrUpdate(cache -> cache.getAndIncrementCounterValue(counterName, this::loadCounterValue));

			// Element key is the name bytes followed by the 4-byte index.
			byte[] key = ByteArrayUtils.concat(keyPrefix, ByteArrayUtils.intToByteArray(index));
			store.put(key, StorageUtils.serialize(element));
		} finally {
			lock.unlock();
		}
	}

	private int loadCounterValue() throws StorageException {
		AtomicInteger counterValue = new AtomicInteger();
		// The length check drops longer keys that share this prefix, such as those of other names
		// starting with this name.
		store.scanKeys(keyPrefix, (key, bs) -> {
			if (isElementKey(key)) {
				// Stored indices 0, 1 and 4 give 5. Gaps are not reused.
				counterValue.accumulateAndGet(ByteArrayUtils.getIntFromByteArray(key, keyPrefix.length) + 1, Math::max);
			}
		});
		return counterValue.get();
	}

	/**
	 * Get all list entries and delete them from the store. This will also reset the counter used for additions.
	 */
	public List<T> getAllAndClear() throws StorageException {
		lock.lock();
		try {

			List<byte[]> durableListEntries = cacheAccess.getOrUpdate(cache -> {
				// A counter of 0 means no element was added since the last clear, so the scan is
				// skipped.
				if (cache.getOrUpdateCounterValue(counterName, this::loadCounterValue) == 0) {
					return List.of();
				}

				List<byte[]> keys = new ArrayList<>();
				List<byte[]> values = new ArrayList<>();
				store.scan(keyPrefix, (key, value) -> {
					if (!isElementKey(key)) {
						return;
					}
					// Adding key and value together keeps each key at the same position as its
					// value.
					synchronized (keys) {
						keys.add(key);
						values.add(value);
					}
				});
				store.remove(keys);

				// After removal, the next add starts again at index 0.
				cache.resetCounterValue(counterName);

				return values;
			});

			return CollectionUtils.mapWithException(durableListEntries, StorageUtils::deserialize);
		} finally {
			lock.unlock();
		}
	}

	/** Whether the given key is a key for an element. */
	private boolean isElementKey(byte[] key) {
		// The element keys are the keyPrefix followed by an int (4 bytes long).
		return key.length == keyPrefix.length + 4;
	}

}
