/*
 * Wraps a storage system provider so that every call on the stores it opens is timed and counted,
 * while calls on the provider and its storage systems are passed through unrecorded. decorate
 * wraps the provider, the storage systems it opens and then each store it opens in a
 * ProfilingStore. That store runs each call through profile or profileScan, which measure the
 * elapsed nanoseconds and hand the store name, operation kind and key and byte counts to record.
 * Here record only adds to two atomic totals; DetailedStorageProfiler overrides it, calls this
 * version first and then keeps per-store statistics.
 */
package org.solmerio.engine.persistence.store.profiler;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystemProvider;
import org.solmerio.engine.persistence.store.IStorageSystemProviderDecorator;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.lib.commons.collections.PairList;

/** Decorator that counts the calls to the stores of the decorated provider and measures the time spent in them. */
public class StorageProfiler implements IStorageSystemProviderDecorator {

	/** Number of store calls. */
	private final AtomicLong numberOfCalls = new AtomicLong();

	/** Time spent in store calls in nanoseconds. */
	private final AtomicLong timeNanos = new AtomicLong();

	/** Returns the number of store calls. */
	public long getNumberOfCalls() {
		return numberOfCalls.get();
	}

	/** Returns the time spent in store calls in milliseconds. */
	public long getTimeMillis() {
		// Integer division truncates, so 2,999,999 ns reads as 2 ms; the full precision stays in
		// the nanosecond total.
		return timeNanos.get() / 1_000_000;
	}

	/**
	 * Records one store call. The key and value counts are only known for some operations (0 otherwise).
	 */
	protected void record(String storeName, EStoreOperation operation, long durationNanos, long keys,
			long keyBytes, long valueBytes) {
		// Both counters are atomic because stores may report from several threads, but they are
		// updated separately, so a reader can see a call counted before its time is added.
		numberOfCalls.incrementAndGet();
		timeNanos.addAndGet(durationNanos);
	}

	/** {@inheritDoc} */
	@Override
	public IStorageSystemProvider decorate(IStorageSystemProvider provider) {
		return new IStorageSystemProvider() {

			@Override
			public IStorageSystem openStorageSystem(String storageSystemName) throws StorageException {
				IStorageSystem storageSystem = provider.openStorageSystem(storageSystemName);
				return new IStorageSystem() {

					@Override
					public IStore openStore(String storeName) throws StorageException {
						// Each call returns a fresh ProfilingStore, and records carry only the
						// store name, so stores with the same name in different storage systems
						// are reported under one name.
						return new ProfilingStore(storeName, storageSystem.openStore(storeName));
					}

					@Override
					public void removeStore(String storeName) throws StorageException {
						storageSystem.removeStore(storeName);
					}

					@Override
					public int getStorageSystemId() {
						return storageSystem.getStorageSystemId();
					}
				};
			}

			@Override
			public void removeStorageSystem(String storageSystemName) throws StorageException {
				provider.removeStorageSystem(storageSystemName);
			}

			@Override
			public void close() throws StorageException {
				provider.close();
			}

			@Override
			public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
				return provider.getCapability(capability);
			}
		};
	}

	/** Store operation that may throw. */
	@FunctionalInterface
	private interface IOperation<T> {

		/** Runs the operation. */
		T run() throws StorageException;
	}

	/** Store that records its calls. */
	private class ProfilingStore extends DelegatingStore {

		/** The name of the store. */
		private final String storeName;

		/** Constructor. */
		private ProfilingStore(String storeName, IStore delegate) {
			super(delegate);
			this.storeName = storeName;
		}

		/** Runs and records the operation, counting the given keys and the bytes of the read value. */
		private <T> T profile(EStoreOperation operation, long keys, long keyBytes, IOperation<T> body)
				throws StorageException {
			// If the body throws, the exception leaves before record, so failing calls are neither
			// counted nor timed.
			long start = System.nanoTime();
			T result = body.run();
			long valueBytes = 0;
			// Value bytes come from the result alone. For example, a list get whose values have
			// lengths 4, null and 6 records 10 value bytes. Calls that return null, such as put
			// and remove, record 0.
			if (result instanceof byte[] value) {
				valueBytes = value.length;
			} else if (result instanceof List<?> values) {
				for (Object value : values) {
					if (value instanceof byte[] bytes) {
						valueBytes += bytes.length;
					}
				}
			}
			// The measured duration also covers the result-size loop above, not only the delegate
			// call.
			record(storeName, operation, System.nanoTime() - start, keys, keyBytes, valueBytes);
			return result;
		}

		/** Runs and records a scan, counting the reported keys and bytes. */
		private void profileScan(EStoreOperation operation, IKeyValueCallback callback, ScanBody body)
				throws StorageException {
			// Atomic holders are needed because the lambda below may only capture effectively
			// final variables; they serve as mutable counters.
			AtomicLong keys = new AtomicLong();
			AtomicLong keyBytes = new AtomicLong();
			AtomicLong valueBytes = new AtomicLong();
			long start = System.nanoTime();
			// The caller's callback runs inside the timed region, so the recorded scan time
			// includes the caller's own work per entry.
			body.run((key, value) -> {
				keys.incrementAndGet();
				keyBytes.addAndGet(key.length);
				if (value != null) {
					valueBytes.addAndGet(value.length);
				}
				callback.callback(key, value);
			});
			record(storeName, operation, System.nanoTime() - start, keys.get(), keyBytes.get(), valueBytes.get());
		}

		@Override
		public byte[] get(byte[] key) throws StorageException {
			// Only the single-key get passes key bytes; the list get, puts and removes pass 0, so
			// key bytes count only single gets and scanned keys.
			return profile(EStoreOperation.GET, 1, key.length, () -> delegate.get(key));
		}

		@Override
		public List<byte[]> get(List<byte[]> keys) throws StorageException {
			return profile(EStoreOperation.GET, keys.size(), 0, () -> delegate.get(keys));
		}

		@Override
		public void put(byte[] key, byte[] value) throws StorageException {
			profile(EStoreOperation.PUT, 1, 0, () -> {
				delegate.put(key, value);
				return null;
			});
		}

		@Override
		public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
			profile(EStoreOperation.PUT, keysValues.size(), 0, () -> {
				delegate.put(keysValues);
				return null;
			});
		}

		@Override
		public void remove(byte[] key) throws StorageException {
			profile(EStoreOperation.REMOVE, 1, 0, () -> {
				delegate.remove(key);
				return null;
			});
		}

		@Override
		public void remove(List<byte[]> keys) throws StorageException {
			profile(EStoreOperation.REMOVE, keys.size(), 0, () -> {
				delegate.remove(keys);
				return null;
			});
		}

		@Override
		public void removeByPrefix(byte[] prefix) throws StorageException {
			// The number of removed keys is not known from outside the delegate, so the call is
			// recorded with 0 keys.
			profile(EStoreOperation.REMOVE, 0, 0, () -> {
				delegate.removeByPrefix(prefix);
				return null;
			});
		}

		@Override
		public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			profileScan(EStoreOperation.SCAN, callback, wrapped -> delegate.scan(beginKey, endKey, wrapped));
		}

		@Override
		public void scan(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			profileScan(EStoreOperation.SCAN, callback, wrapped -> delegate.scan(prefix, wrapped));
		}

		@Override
		public void scan(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
			// Each prefix goes through the single-prefix scan above, so it is recorded as its own
			// SCAN operation rather than as one call. The callbacks list needs at least as many
			// entries as the prefixes list.
			for (int i = 0; i < prefixes.size(); i++) {
				scan(prefixes.get(i), callbacks.get(i));
			}
		}

		@Override
		public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) throws StorageException {
			profileScan(EStoreOperation.SCAN_KEYS, callback, wrapped -> delegate.scanKeys(beginKey, endKey, wrapped));
		}

		@Override
		public void scanKeys(byte[] prefix, IKeyValueCallback callback) throws StorageException {
			profileScan(EStoreOperation.SCAN_KEYS, callback, wrapped -> delegate.scanKeys(prefix, wrapped));
		}

		@Override
		public void scanKeys(List<byte[]> prefixes, List<? extends IKeyValueCallback> callbacks)
				throws StorageException {
			// As with scan, each prefix becomes a separate SCAN_KEYS record, and the value bytes
			// stay 0 when the delegate reports null values.
			for (int i = 0; i < prefixes.size(); i++) {
				scanKeys(prefixes.get(i), callbacks.get(i));
			}
		}
	}

	/** Body of a scan, run with the counting callback. */
	@FunctionalInterface
	private interface ScanBody {

		/** Runs the scan. */
		void run(IKeyValueCallback callback) throws StorageException;
	}
}
