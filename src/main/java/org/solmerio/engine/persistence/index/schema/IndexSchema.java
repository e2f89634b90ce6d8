package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.StorageStringAbbreviationIndex;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.StoreWithAbbreviationSupport;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * Describes the stores of a storage system: for each store name the {@link SchemaEntry} (index class and options),
 * and optionally the parent storage system that holds all stores not named here. The schema is kept in the
 * storage system's {@link MetaIndex}.
 */
public class IndexSchema implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** The entries by store name. */
	private final TreeMap<String, SchemaEntry> entries;

	/** The name of the parent storage system or <code>null</code>. */
	private final String parentStorageSystemName;

	/** Constructor. */
	protected IndexSchema(Map<String, SchemaEntry> entries, String parentStorageSystemName) {
		this.entries = new TreeMap<>(entries);
		this.parentStorageSystemName = parentStorageSystemName;
	}

	/** Returns a builder for a new schema. */
	public static Builder builder() {
		return new Builder();
	}

	/** Returns the entry for the store or <code>null</code> if the schema has no such store. */
	public SchemaEntry getEntry(String storeName) {
		return entries.get(storeName);
	}

	/** Returns the names of all stores. */
	public UnmodifiableSet<String> getEntryNames() {
		return CollectionUtils.asUnmodifiable(entries.keySet());
	}

	/** Returns whether the store exists and uses the option. */
	public boolean isStoreUsingOption(String storeName, EStorageOption option) {
		SchemaEntry entry = getEntry(storeName);
		return entry != null && entry.usesOption(option);
	}

	/** Returns the name of the parent storage system, if any. */
	public Optional<String> getParentStorageSystemName() {
		return Optional.ofNullable(parentStorageSystemName);
	}

	/** Loads the schema stored in the storage system. Throws a {@link SchemaNotFoundException} if there is none. */
	public static IndexSchema load(IStorageSystem storageSystem) throws StorageException {
		return load(storageSystem, IndexSchemaCache.UNCACHED_ACCESS);
	}

	/** Loads the schema of the storage system through the given cache. */
	public static IndexSchema load(IStorageSystem storageSystem, SynchronizedCacheAccess<IndexSchemaCache> cacheAccess)
			throws StorageException {
		return cacheAccess.getOrUpdate(cache -> cache.getOrLoad(storageSystem));
	}

	/** Reads the schema from the meta store of the storage system. */
	/* package */ static IndexSchema loadUncached(IStorageSystem storageSystem) throws StorageException {
		IndexSchema schema = new MetaIndex(storageSystem.openStore(MetaIndex.INDEX_NAME)).getValue(IndexSchema.class);
		if (schema == null) {
			throw new SchemaNotFoundException("No index schema stored in storage system " + storageSystem);
		}
		return schema;
	}

	/** Stores this schema in the storage system. */
	public void save(IStorageSystem storageSystem) throws StorageException {
		save(storageSystem, IndexSchemaCache.UNCACHED_ACCESS);
	}

	/** Stores this schema in the storage system and invalidates the given cache. */
	public void save(IStorageSystem storageSystem, SynchronizedCacheAccess<IndexSchemaCache> cacheAccess)
			throws StorageException {
		new MetaIndex(storageSystem.openStore(MetaIndex.INDEX_NAME)).setValue(this, IndexSchema.class);
		cacheAccess.invalidate("Index schema saved");
	}

	/**
	 * Opens the store for the index class, checking that the schema holds the store for that class, and applies the
	 * store's options (see {@link #applyStoreOptions(SchemaEntry, IStore, boolean, HistoryAccessOption,
	 * SchemaAwareStorageSystem, IStoreDecorator)}).
	 */
	public IStore openStoreChecked(Class<? extends IStorageIndex> indexClass, String storeName,
			IStorageSystem storageSystem, boolean allowRawHistorizedAccess, HistoryAccessOption historyAccessOption)
			throws StorageException {
		SchemaEntry entry = getCheckedEntry(indexClass, storeName);
		return applyStoreOptions(entry, storageSystem.openStore(storeName), allowRawHistorizedAccess,
				historyAccessOption, () -> createAbbreviator(storageSystem), null);
	}

	/** Returns the entry for the store, checking that its index class is the given one (or a subclass of it). */
	/* package */ SchemaEntry getCheckedEntry(Class<? extends IStorageIndex> indexClass, String storeName)
			throws StorageException {
		SchemaEntry entry = getEntry(storeName);
		if (entry == null) {
			throw new StorageException("Store " + storeName + " is not part of the index schema");
		}
		if (!indexClass.isAssignableFrom(entry.createIndexClass())) {
			throw new StorageException("Store " + storeName + " belongs to index class " + entry.getIndexClass()
					+ ", not to " + indexClass.getName());
		}
		return entry;
	}

	/** Creates the abbreviator of the storage system. */
	/* package */ static StorageStringAbbreviator createAbbreviator(IStorageSystem storageSystem)
			throws StorageException {
		return new StorageStringAbbreviator(storageSystem.openStore(StorageStringAbbreviationIndex.INDEX_NAME));
	}

	/**
	 * Wraps the raw store according to the options of the entry: a {@link HistoryAccessOption} opens the view of a
	 * historized store through its branching layer (without one, the raw store of a historized store is only
	 * returned if raw access is allowed), abbreviation is added for {@link EStorageOption#ABBREVIATE_STRINGS} using
	 * the abbreviator of the given storage system, and finally the decorator (if any) is applied.
	 */
	public static IStore applyStoreOptions(SchemaEntry entry, IStore store, boolean allowRawHistorizedAccess,
			HistoryAccessOption historyAccessOption, SchemaAwareStorageSystem storageSystem, IStoreDecorator decorator)
			throws StorageException {
		return applyStoreOptions(entry, store, allowRawHistorizedAccess, historyAccessOption, () -> {
			if (storageSystem == null) {
				throw new StorageException("String abbreviation needs a storage system");
			}
			return storageSystem.getAbbreviator();
		}, decorator);
	}

	/** Implements {@link #applyStoreOptions(SchemaEntry, IStore, boolean, HistoryAccessOption,
	 * SchemaAwareStorageSystem, IStoreDecorator)} with a supplier for the abbreviator. */
	/* package */ static IStore applyStoreOptions(SchemaEntry entry, IStore store, boolean allowRawHistorizedAccess,
			HistoryAccessOption historyAccessOption, IAbbreviatorSupplier abbreviatorSupplier,
			IStoreDecorator decorator) throws StorageException {
		if (entry.isHistorized()) {
			if (historyAccessOption != null) {
				store = IBranchingLayer.create(store, entry).openStore(historyAccessOption);
			} else if (!allowRawHistorizedAccess) {
				throw new StorageException("Historized store of " + entry.getIndexClass()
						+ " can only be opened with a history access option");
			}
		}
		if (decorator != null) {
			store = decorator.decorate(store);
		}
		if (entry.usesOption(EStorageOption.ABBREVIATE_STRINGS)) {
			store = new StoreWithAbbreviationSupport(store, abbreviatorSupplier.get());
		}
		return store;
	}

	/** Supplies the abbreviator of a storage system. */
	@FunctionalInterface
	/* package */ interface IAbbreviatorSupplier {

		/** Returns the abbreviator. */
		StorageStringAbbreviator get() throws StorageException;
	}

	/** Builder for schemas. */
	public static class Builder {

		/** The entries by store name. */
		private final Map<String, SchemaEntry> entries = new TreeMap<>();

		/** The name of the parent storage system or <code>null</code>. */
		private String parentStorageSystemName;

		/** Sets the project whose storage system is the parent (<code>null</code> for none). */
		public Builder setParentProjectId(Object parentProjectId) {
			if (parentProjectId == null) {
				parentStorageSystemName = null;
			} else {
				parentStorageSystemName = parentProjectId.toString();
			}
			return this;
		}

		/** Adds (or replaces) the entries of the given index classes under the names of their annotations. */
		public Builder updateProjectEntries(Collection<? extends Class<? extends IStorageIndex>> indexClasses) {
			for (Class<? extends IStorageIndex> indexClass : indexClasses) {
				Index annotation = IStorageIndex.getIndexAnnotation(indexClass);
				updateWithSchemaEntry(annotation.name(), new SchemaEntry(indexClass, annotation));
			}
			return this;
		}

		/** Adds (or replaces) the entry for the store. */
		public Builder updateWithSchemaEntry(String storeName, SchemaEntry entry) {
			entries.put(storeName, entry);
			return this;
		}

		/** Returns the entry for the store or <code>null</code>. */
		public SchemaEntry getEntry(String storeName) {
			return entries.get(storeName);
		}

		/** Builds the schema. */
		public IndexSchema build() {
			return new IndexSchema(entries, parentStorageSystemName);
		}
	}
}
