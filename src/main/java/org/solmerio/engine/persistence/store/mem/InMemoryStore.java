package org.solmerio.engine.persistence.store.mem;

import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.base.ByteArrayComparator;
import org.solmerio.engine.persistence.store.base.StoreBase;

/** Store that keeps its entries in memory only (ordered by unsigned key bytes). */
public class InMemoryStore extends StoreBase {

	/** The entries. */
	private final ConcurrentSkipListMap<byte[], byte[]> entries = new ConcurrentSkipListMap<>(
			ByteArrayComparator.INSTANCE);

	/** The locks by name. */
	private final Map<String, Lock> locks = new ConcurrentHashMap<>();

	/** {@inheritDoc} */
	@Override
	public byte[] get(byte[] key) {
		return entries.get(key);
	}

	/** {@inheritDoc} */
	@Override
	public void put(byte[] key, byte[] value) {
		entries.put(key.clone(), value.clone());
	}

	/** {@inheritDoc} */
	@Override
	public void remove(byte[] key) {
		entries.remove(key);
	}

	/** {@inheritDoc} */
	@Override
	public void scan(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		for (Map.Entry<byte[], byte[]> entry : range(beginKey, endKey).entrySet()) {
			callback.callback(entry.getKey(), entry.getValue());
		}
	}

	/** {@inheritDoc} */
	@Override
	public void scanKeys(byte[] beginKey, byte[] endKey, IKeyValueCallback callback) {
		for (byte[] key : range(beginKey, endKey).keySet()) {
			callback.callback(key, null);
		}
	}

	/** Returns the entries from the begin key (inclusive) to the end key (exclusive); null leaves an end open. */
	private NavigableMap<byte[], byte[]> range(byte[] beginKey, byte[] endKey) {
		NavigableMap<byte[], byte[]> range = entries;
		if (beginKey != null) {
			range = range.tailMap(beginKey, true);
		}
		if (endKey != null) {
			range = range.headMap(endKey, false);
		}
		return range;
	}

	/** {@inheritDoc} */
	@Override
	public Lock obtainLock(String suffix) {
		return locks.computeIfAbsent(suffix, name -> new ReentrantLock());
	}
}
