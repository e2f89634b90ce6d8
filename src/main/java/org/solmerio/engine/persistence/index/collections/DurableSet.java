package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * A set whose elements are stored in a store: each element is the value of a key made of the set's prefix, the
 * serialization's magic bytes and the digest of the serialized element (an element may be longer than a key may be).
 * The elements are loaded on creation; changes are written through. A failing write throws an
 * {@link IllegalStateException}.
 */
public class DurableSet<T extends Serializable> extends AbstractSet<T> {

	/** The store. */
	private final IStore store;

	/** The prefix of all keys of this set. */
	private final byte[] keyPrefix;

	/** The elements. */
	private final Set<T> elements = new HashSet<>();

	/** Constructor. Loads the stored elements. */
	DurableSet(IStore store, byte[] keyPrefix) throws StorageException {
		this.store = store;
		this.keyPrefix = keyPrefix;
		for (byte[] key : DurableCollectionUtils.listElementKeys(store, keyPrefix)) {
			elements.add(StorageUtils.deserialize(store.get(key)));
		}
	}

	/** Returns the serialized element. */
	private static byte[] serialize(Object element) {
		try {
			return StorageUtils.serialize(element);
		} catch (StorageException e) {
			throw new IllegalStateException("Could not serialize " + element, e);
		}
	}

	/** Returns the key of the serialized element. */
	private byte[] toKey(byte[] serialized) {
		return ByteArrayUtils.concat(keyPrefix, Arrays.copyOf(serialized, 2), Digester.getMD5().digest(serialized));
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean add(T element) {
		if (!elements.add(element)) {
			return false;
		}
		try {
			byte[] serialized = serialize(element);
			store.put(toKey(serialized), serialized);
		} catch (StorageException | IllegalStateException e) {
			elements.remove(element);
			throw new IllegalStateException("Could not store " + element, e);
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized boolean remove(Object element) {
		if (!elements.contains(element)) {
			return false;
		}
		try {
			store.remove(toKey(serialize(element)));
		} catch (StorageException e) {
			throw new IllegalStateException("Could not remove " + element, e);
		}
		elements.remove(element);
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized Iterator<T> iterator() {
		List<T> snapshot = new ArrayList<>(elements);
		Iterator<T> iterator = snapshot.iterator();
		return new Iterator<>() {

			/** The element returned last. */
			private T current;

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public T next() {
				current = iterator.next();
				return current;
			}

			@Override
			public void remove() {
				DurableSet.this.remove(current);
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	public synchronized int size() {
		return elements.size();
	}
}
