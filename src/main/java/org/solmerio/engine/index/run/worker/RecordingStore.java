package org.solmerio.engine.index.run.worker;

import com.google.common.hash.HashCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.branched.IHashingStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A recording store wraps an existing {@link IStore}. All changes to the store are recorded. By doing so, we also
 * explicitly ignore cases where the stored value doesn't differ from the current value. We act as if we stored the same
 * content in each case.
 */
public class RecordingStore extends DelegatingStore {

	/** All keys that were modified or added (mapped to their initial hash code) */
	private final Map<StorageKey, HashCode> modifiedKeysToInitialValueHash = new HashMap<>();

	/** All keys that were removed */
	private final Set<StorageKey> removedKeys = new HashSet<>();

	/** If the underlying store is a virtual store it needs to be treated differently. */
	private final boolean underlyingStoreIsVirtual;

	/** Provides access to the hash values of the underlying store */
	private final IHashingStore store;

	/** Constructor to be used for stores which are not virtual. */
	public RecordingStore(IStore delegate) {
		this(delegate, false);
	}

	/** Use the provided parameter to indicate that the {@link #delegate} store is virtual */
	public RecordingStore(IStore delegate, boolean underlyingStoreIsVirtual) {
		super(delegate);
		this.underlyingStoreIsVirtual = underlyingStoreIsVirtual;
		// Hashes come from the delegate if it implements IHashingStore; otherwise a wrapper
		// provides them.
		if (delegate instanceof IHashingStore) {
			this.store = (IHashingStore) delegate;
		} else {
			this.store = new DelegatingHashingStore(delegate);
		}
	}

	@Override
	public void put(byte[] key, byte[] value) throws StorageException {
		// For virtual stores there is no hash comparison: every write is recorded, with NULL as
		// the initial hash.
		HashCode oldHash = IHashingStore.NULL;
		if (!underlyingStoreIsVirtual) {
			// skip all writes that don't modify the store
			oldHash = store.getHash(key);
			HashCode valueHash = store.calculateHash(value);
			// An equal hash means the value is unchanged, so the write is neither recorded nor
			// performed.
			if (valueHash.equals(oldHash)) {
				return;
			}
		}
		this.recordPut(key, value, oldHash);
		store.put(key, value);
	}

	@Override
	public void put(PairList<byte[], byte[]> keysValues) throws StorageException {
		if (underlyingStoreIsVirtual) {
			for (int i = 0; i < keysValues.size(); i++) {
				this.recordPut(keysValues.getFirst(i), keysValues.getSecond(i), IHashingStore.NULL);
			}
			store.put(keysValues);
			return;
		}

		// skip all writes that don't modify the store
		List<byte[]> keys = keysValues.extractFirstList();
		// The returned hashes are indexed in parallel to keysValues, so index i refers to the same
		// key in both.
		List<HashCode> oldHashes = store.getHash(keys);
		PairList<byte[], byte[]> reduced = new PairList<>();
		for (int i = 0; i < keysValues.size(); i++) {
			HashCode oldHash = oldHashes.get(i);
			byte[] value = keysValues.getSecond(i);
			HashCode valueHash = store.calculateHash(value);
			if (oldHash.equals(valueHash)) {
				// the write doesn't change anything and can be skipped
				continue;
			}
			byte[] key = keysValues.getFirst(i);
			// the write modifies the store and needs to be recorded
			reduced.add(key, value);
			this.recordPut(key, value, oldHash);
		}
		// Avoids issuing an empty batch write when every write was skipped.
		if (!reduced.isEmpty()) {
			store.put(reduced);
		}
	}

	public void remove(byte[] key) throws StorageException {
		HashCode oldHash = IHashingStore.NULL;
		if (!underlyingStoreIsVirtual) {
			// skip all writes that don't modify the store
			oldHash = store.getHash(key);
			// A NULL hash means the key is absent, so removing it changes nothing.
			if (IHashingStore.NULL.equals(oldHash)) {
				return;
			}
		}

		// this write modifies the store and needs to be recorded
		this.recordRemove(key, oldHash);
		store.remove(key);
	}

	public void remove(List<byte[]> keys) throws StorageException {
		if (underlyingStoreIsVirtual) {
			for (byte[] key : keys) {
				this.recordRemove(key, IHashingStore.NULL);
			}
			store.remove(keys);
			return;
		}

		// skip all writes that don't modify the store
		List<HashCode> oldHashes = store.getHash(keys);
		List<byte[]> reducedKeys = new ArrayList<>();
		for (int i = 0; i < keys.size(); i++) {
			HashCode oldHash = oldHashes.get(i);
			if (IHashingStore.NULL.equals(oldHash)) {
				// the write doesn't change anything and can be skipped
				continue;
			}
			// this write modifies the store and needs to be recorded
			byte[] key = keys.get(i);
			recordRemove(key, oldHash);
			reducedKeys.add(key);
		}
		if (!reducedKeys.isEmpty()) {
			store.remove(reducedKeys);
		}
	}

	@Override
	public void removeByPrefix(byte[] prefix) throws StorageException {
		if (underlyingStoreIsVirtual) {
			// Prefix removal always throws for virtual stores.
			throw new StorageException("Prefix removal not supported for virtual stores!");
		} else {
			// Keys are listed and their hashes read before the removal, since afterwards they can
			// no longer be found.
			List<byte[]> keys = StorageUtils.listKeysStartingWith(prefix, this);
			List<HashCode> values = store.getHash(keys);
			for (int i = 0; i < keys.size(); i++) {
				this.recordRemove(keys.get(i), values.get(i));
			}
			super.removeByPrefix(prefix);
		}
	}

	/** Get the recorded delta of all modifications. */
	public synchronized KeyDelta obtainDelta() {
		// A key that was written and later removed is reported only as removed.
		Set<StorageKey> addedOrChanged = CollectionUtils
				.differenceSet(modifiedKeysToInitialValueHash.keySet(), removedKeys);
		return new KeyDelta(addedOrChanged, removedKeys);
	}

	/** Record a key/value pair insertion */
	private synchronized void recordPut(byte[] key, byte[] value, @NonNull HashCode oldHash) {
		StorageKey storageKey = new StorageKey(key);
		// A put after a remove revives the key, so the removal no longer counts.
		removedKeys.remove(storageKey);

		HashCode valueHash = store.calculateHash(value);
		// If the new value matches the initial one, the key is back to its original state; e.g.
		// A->B followed by B->A leaves nothing recorded.
		if (valueHash.equals(modifiedKeysToInitialValueHash.get(storageKey))) {
			// modification was undone and thus doesn't count as a real change
			modifiedKeysToInitialValueHash.remove(storageKey);
		} else {
			// putIfAbsent keeps the hash from before the first change across repeated writes.
			modifiedKeysToInitialValueHash.putIfAbsent(storageKey, oldHash);
		}
	}

	/** Record a key removal */
	private synchronized void recordRemove(byte[] key, @NonNull HashCode hashCode) {
		StorageKey storageKey = new StorageKey(key);
		removedKeys.add(storageKey);
		// The initial hash is kept for removed keys as well, so a later put of the original value
		// cancels the change.
		modifiedKeysToInitialValueHash.putIfAbsent(storageKey, hashCode);
	}

}
