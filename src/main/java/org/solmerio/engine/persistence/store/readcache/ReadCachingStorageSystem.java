package org.solmerio.engine.persistence.store.readcache;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Storage system that caches the values read by key from each of its stores (the least recently used ones are
 * dropped beyond the maximum size). Writes through the cached store update the cache; scans are not cached.
 */
public class ReadCachingStorageSystem implements IStorageSystem {

	/** Cached marker for keys that have no value. */
	private static final byte[] MISSING = new byte[0];

	/** The underlying storage system. */
	private final IStorageSystem storageSystem;

	/** The maximum number of values cached per store. */
	private final long maximumStoreCacheSize;

	/** The opened stores by name. */
	private final Map<String, ReadCachingStore> stores = new ConcurrentHashMap<>();

	/** Constructor. */
	public ReadCachingStorageSystem(IStorageSystem storageSystem, long maximumStoreCacheSize) {
		this.storageSystem = storageSystem;
		this.maximumStoreCacheSize = maximumStoreCacheSize;
	}

	/** {@inheritDoc} */
	@Override
	public IStore openStore(String storeName) throws StorageException {
		ReadCachingStore store = stores.get(storeName);
		if (store == null) {
			store = new ReadCachingStore(storageSystem.openStore(storeName));
			ReadCachingStore existing = stores.putIfAbsent(storeName, store);
			if (existing != null) {
				return existing;
			}
		}
		return store;
	}

	/** {@inheritDoc} */
	@Override
	public void removeStore(String storeName) throws StorageException {
		stores.remove(storeName);
		storageSystem.removeStore(storeName);
	}

	/** {@inheritDoc} */
	@Override
	public int getStorageSystemId() {
		return storageSystem.getStorageSystemId();
	}

	/** Store caching the values read by key. */
	private class ReadCachingStore extends DelegatingStore {

		/** The cached values (or {@link #MISSING}) in access order. */
		private final Map<ByteBuffer, byte[]> cache = new LinkedHashMap<>(16, 0.75f, true) {

			/** Version used for serialization. */
			private static final long serialVersionUID = 1;

			@Override
			protected boolean removeEldestEntry(Map.Entry<ByteBuffer, byte[]> eldest) {
				return size() > maximumStoreCacheSize;
			}
		};

		/** The number of changes made to the cache. */
		private long modificationCount;

		/** Constructor. */
		private ReadCachingStore(IStore delegate) {
			super(delegate);
		}

		/** Returns the cached value, {@link #MISSING} for a key known to be missing, or null if not cached. */
		private synchronized byte[] lookup(byte[] key) {
			return cache.get(ByteBuffer.wrap(key));
		}

		/** Caches the value (null for a missing key). */
		private synchronized void remember(byte[] key, byte[] value) {
			if (value == null) {
				value = MISSING;
			}
			cache.put(ByteBuffer.wrap(key.clone()), value);
			modificationCount++;
		}

		/** Returns the number of changes made to the cache. */
		private synchronized long getModificationCount() {
			return modificationCount;
		}

		/** Caches the values (null for a missing key) if the cache has not changed since the given count. */
		private synchronized void rememberUnlessModified(List<byte[]> keys, List<byte[]> values,
				long seenModificationCount) {
			if (modificationCount == seenModificationCount) {
				for (int i = 0; i < keys.size(); i++) {
					remember(keys.get(i), values.get(i));
				}
			}
		}

		/** Drops all cached values. */
		private synchronized void forgetAll() {
			cache.clear();
			modificationCount++;
		}

		@Override
		public byte[] get(byte[] key) throws StorageException {
			byte[] cached = lookup(key);
			if (cached == MISSING) {
				return null;
			}
			if (cached != null) {
				return cached;
			}
			long seenModificationCount = getModificationCount();
			byte[] value = delegate.get(key);
			rememberUnlessModified(List.of(key), Collections.singletonList(value), seenModificationCount);
			return value;
		}

		@Override
		public List<byte[]> get(List<byte[]> keys) throws StorageException {
			long seenModificationCount = getModificationCount();
			List<byte[]> values = delegate.get(keys);
			rememberUnlessModified(keys, values, seenModificationCount);
			return values;
		}

		@Override
		public void put(byte[] key, byte[] value) throws StorageException {
			delegate.put(key, value);
			remember(key, value);
		}

		@Override
		public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
			delegate.put(keysValues);
			for (int i = 0; i < keysValues.size(); i++) {
				remember(keysValues.getFirst(i), keysValues.getSecond(i));
			}
		}

		@Override
		public void remove(byte[] key) throws StorageException {
			delegate.remove(key);
			remember(key, null);
		}

		@Override
		public void remove(List<byte[]> keys) throws StorageException {
			delegate.remove(keys);
			for (byte[] key : keys) {
				remember(key, null);
			}
		}

		@Override
		public void removeByPrefix(byte[] prefix) throws StorageException {
			delegate.removeByPrefix(prefix);
			forgetAll();
		}
	}
}
