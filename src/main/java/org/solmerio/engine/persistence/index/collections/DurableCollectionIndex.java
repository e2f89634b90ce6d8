package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.IUtilityIndex;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Supports the creation of named {@link DurableSet} or {@link DurableDistributedList} instances. All sets/lists
 * stored in the index instance are in disjoint key spaces and it is possible to get all created set names. Elements
 * are persistently stored.
 */
public final class DurableCollectionIndex<T extends Serializable> implements IUtilityIndex {

	private final DelegatingPartitionStore valueStore;

	private final KeysOnlyIndex<String> metaIndex;

	/**
	 * Constructor.
	 */
	public DurableCollectionIndex(IStore store) {
		// Values and recorded names live in separate partitions, so a collection name cannot clash
		// with the name registry.
		this.valueStore = new DelegatingPartitionStore(store, "v");
		this.metaIndex = KeysOnlyIndex.forString(new DelegatingPartitionStore(store, "m"));
	}

	/**
	 * Creates a {@link DurableSet} instance with the given name and records the name. Future calls must use the same
	 * name for accessing the elements.
	 */
	public DurableSet<T> createLocalDurableSet(String name) throws StorageException {
		// Only recorded names are returned by getCreatedLocalDurableSets.
		metaIndex.storeKey(name);
		return new DurableSet<>(valueStore, StringUtils.stringToBytes(name));
	}

	/**
	 * Returns all locally known durable sets which start with the given prefix.
	 */
	public Map<String, DurableSet<T>> getCreatedLocalDurableSets(String prefix) throws StorageException {
		// The names are collected first because creating each set records its name again.
		List<String> names = metaIndex.streamKeysStartingWith(prefix).toList();
		Map<String, DurableSet<T>> result = HashMap.newHashMap(names.size());
		for (String name : names) {
			result.put(name, createLocalDurableSet(name));
		}
		return result;
	}

	/** Creates a {@link DurableCounterSet} with the given name, without recording the name. */
	public DurableCounterSet<T> createLocalDurableCounterSet(String name) throws StorageException {
		// This uses the same key prefix as a set or list of the same name in the value partition,
		// so their names must differ.
		return new DurableCounterSet<>(valueStore, StringUtils.stringToBytes(name));
	}

	/**
	 * Creates a {@link DurableDistributedList} instance with the given name. Future calls must use the same name for
	 * accessing the elements.
	 */
	public DurableDistributedList<T> createDistributedDurableList(String name,
			SynchronizedCacheAccess<DurableListCounterCache> cacheAccess) {
		return new DurableDistributedList<>(valueStore, name, cacheAccess);
	}

	/**
	 * Creates a long-based ID generator. Future calls must use the same name for accessing the counter.
	 */
	public DurableIdGenerator createDistributedDurableIdGenerator(String name) {
		// The suffix keeps the generator's keys apart from a list or set with the same name.
		return new DurableIdGenerator(valueStore, name + "-idgen");
	}

	@Override
	public IStore getWrappedStore() {
		return valueStore.getBaseStore();
	}

}
