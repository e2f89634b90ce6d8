package org.solmerio.engine.persistence.index.collections;

import java.io.Serializable;

import org.solmerio.engine.persistence.cache.StorageCacheProvider;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.IMessageBroker;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;

/**
 * Base class for indexes that keep durable collections (see {@link DurableCollectionIndex}) next to their own
 * entries. The collections live in a partition of the store of their own.
 */
public abstract class DurableCollectionIndexBase extends IndexBase {

	/** The partition of the store holding the collections. */
	private static final String COLLECTIONS_PARTITION = "durable-collections";

	/** The collections. */
	private final DurableCollectionIndex<Serializable> collections;

	/** Constructor. */
	protected DurableCollectionIndexBase(IStore store) {
		super(store);
		collections = new DurableCollectionIndex<>(new DelegatingPartitionStore(store, COLLECTIONS_PARTITION));
	}

	/** See {@link DurableCollectionIndex#createLocalDurableSet(String)}. */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> DurableSet<T> createLocalDurableSet(String name) throws StorageException {
		return (DurableSet<T>) collections.createLocalDurableSet(name);
	}

	/** See {@link DurableCollectionIndex#createLocalDurableCounterSet(String)}. */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> DurableCounterSet<T> createLocalDurableCounterSet(String name)
			throws StorageException {
		return (DurableCounterSet<T>) collections.createLocalDurableCounterSet(name);
	}

	/**
	 * See {@link DurableCollectionIndex#createDistributedDurableList(String, SynchronizedCacheAccess)}; the counter
	 * cache announces its invalidation through the broker on the channel of the given storage system (the string
	 * form of the ID names it).
	 */
	@SuppressWarnings("unchecked")
	public <T extends Serializable> DurableDistributedList<T> createDistributedDurableList(String name,
			Object storageSystemId, IMessageBroker messageBroker) {
		String channelId = StorageCacheProvider.buildMessageChannelId(storageSystemId.toString(),
				DurableListCounterCache.class);
		return (DurableDistributedList<T>) (DurableDistributedList<?>) collections.createDistributedDurableList(name,
				new SynchronizedCacheAccess<>(new DurableListCounterCache(), messageBroker, channelId));
	}

	/** See {@link DurableCollectionIndex#createDistributedDurableIdGenerator(String)}. */
	public DurableIdGenerator createDistributedDurableIdGenerator(String name) {
		return collections.createDistributedDurableIdGenerator(name);
	}
}
