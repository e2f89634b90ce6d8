package org.solmerio.engine.persistence.index.schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Objects;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Entry of an {@link IndexSchema}: the index class of a store and the store's options. */
public class SchemaEntry implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Name of the index class. */
	private final String indexClass;

	/** The storage options. */
	private final EnumSet<EStorageOption> storageOptions = EnumSet.noneOf(EStorageOption.class);

	/** Constructor. */
	public SchemaEntry(Class<? extends IStorageIndex> indexClass, EStorageOption[] storageOptions) {
		this.indexClass = indexClass.getName();
		this.storageOptions.addAll(Arrays.asList(storageOptions));
	}

	/** Creates an entry with the options of the given annotation of the index class. */
	public SchemaEntry(Class<? extends IStorageIndex> indexClass, Index indexAnnotation) {
		this(indexClass, indexAnnotation.options());
	}

	/** Returns the name of the index class. */
	public String getIndexClass() {
		return indexClass;
	}

	/** Loads the index class. */
	public Class<? extends IStorageIndex> createIndexClass() throws StorageException {
		try {
			return Class.forName(indexClass).asSubclass(IStorageIndex.class);
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new StorageException("Index class " + indexClass + " can not be loaded", e);
		}
	}

	/** Returns the storage options. */
	public UnmodifiableSet<EStorageOption> getStorageOptions() {
		return CollectionUtils.asUnmodifiable(storageOptions);
	}

	/** Returns whether the store uses the option. */
	public boolean usesOption(EStorageOption option) {
		return storageOptions.contains(option);
	}

	/** Returns whether the store is historized, i.e. read and written through a branching layer. */
	public boolean isHistorized() {
		return usesOption(EStorageOption.BRANCHED);
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof SchemaEntry entry)) {
			return false;
		}
		return indexClass.equals(entry.indexClass) && storageOptions.equals(entry.storageOptions);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(indexClass, storageOptions);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return indexClass + " " + storageOptions;
	}
}
