package org.solmerio.engine.index.option;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class for option indexes.
 */
public abstract class OptionIndexBase {

	/** The underlying value index */
	private final SerializationBasedValueIndex<IOption> delegate;

	/** constructor */
	protected OptionIndexBase(IStore store) {
		// Every option is stored as an IOption through serialization, so stored option classes
		// must stay deserializable.
		this.delegate = new SerializationBasedValueIndex<>(store);
	}

	/** set a value in the index */
	public void setOption(String optionKey, IOption optionValue) throws StorageException {
		delegate.setValue(optionKey, optionValue);
	}

	/** Returns all options whose key starts with the given prefix */
	public PairList<String, IOption> getOptionsStartingWith(String optionKeyPrefix) throws StorageException {
		// Matches on the key prefix and returns key/value pairs.
		return delegate.getEntriesStartingWith(optionKeyPrefix);
	}

	/** get a configured server option */
	public @Nullable IOption getOption(String optionKey) throws StorageException {
		// Null when no value is stored under the key.
		return delegate.getValue(optionKey);
	}

	/** Remove an option from the index */
	public void removeOption(String optionKey) throws StorageException {
		delegate.removeValue(optionKey);
	}

	/** Remove all options from the index as listed by key */
	public void removeOptions(List<String> optionKeysToDelete) throws StorageException {
		delegate.removeValues(optionKeysToDelete);
	}

	/** Returns a list of all keys as strings in the index. */
	public List<String> getAllOptionKeys() throws StorageException {
		return delegate.getAllKeys();
	}

	/** Sets multiple options at the same time */
	public void setOptions(PairList<String, IOption> optionKeyAndValues) throws StorageException {
		// Writes all pairs in one call to the underlying index.
		delegate.setValues(optionKeyAndValues);
	}

}
