package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Counters by key, stored in a store (the key is the set's prefix and the serialized key, the value the counter).
 * The counters are loaded on creation; changes are written through. A failing write throws an
 * {@link IllegalStateException}.
 */
public class DurableCounterSet<T extends Serializable> {

	/** The store. */
	private final IStore store;

	/** The prefix of all keys of this set. */
	private final byte[] keyPrefix;

	/** The counters by key. */
	private final Map<T, Integer> counters = new HashMap<>();

	/** Constructor. Loads the stored counters. */
	DurableCounterSet(IStore store, byte[] keyPrefix) throws StorageException {
		this.store = store;
		this.keyPrefix = keyPrefix;
		for (byte[] key : DurableCollectionUtils.listElementKeys(store, keyPrefix)) {
			T counterKey = StorageUtils.deserialize(DurableCollectionUtils.extractElementBytes(key, keyPrefix));
			counters.put(counterKey, ByteArrayUtils.byteArrayToInt(store.get(key)));
		}
	}

	/** Returns the store key for the counter key. */
	private byte[] toStoreKey(T key) throws StorageException {
		return ByteArrayUtils.concat(keyPrefix, StorageUtils.serialize(key));
	}

	/** Adds the delta to the counter of the key (starting at 0). */
	public synchronized void inc(T key, int delta) {
		int value = counters.getOrDefault(key, 0) + delta;
		try {
			store.put(toStoreKey(key), ByteArrayUtils.intToByteArray(value));
		} catch (StorageException e) {
			throw new IllegalStateException("Could not store counter of " + key, e);
		}
		counters.put(key, value);
	}

	/** Returns the counter of the key (0 if there is none). */
	public synchronized int getValue(T key) {
		return counters.getOrDefault(key, 0);
	}

	/** Returns the keys that have a counter. */
	public synchronized Set<T> getKeys() {
		return Set.copyOf(counters.keySet());
	}

	/** Removes the counter of the key. */
	public synchronized void remove(T key) {
		if (!counters.containsKey(key)) {
			return;
		}
		try {
			store.remove(toStoreKey(key));
		} catch (StorageException e) {
			throw new IllegalStateException("Could not remove counter of " + key, e);
		}
		counters.remove(key);
	}
}
