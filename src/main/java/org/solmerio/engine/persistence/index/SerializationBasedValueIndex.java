/*
 * Stores each value of a string-keyed value index as Java-serialized bytes, with StorageUtils
 * handling both directions, so any Serializable type can be kept.
 */
package org.solmerio.engine.persistence.index;

import java.io.Serializable;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Value index that stores its values with Java serialization. */
public class SerializationBasedValueIndex<T extends Serializable> extends ValueIndexBase<T> {

	/** Constructor. */
	public SerializationBasedValueIndex(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToBytes(T value) throws StorageException {
		return StorageUtils.serialize(value);
	}

	/** {@inheritDoc} */
	@Override
	protected T bytesToValue(byte[] bytes) throws StorageException {
		// Lookups of missing keys never reach this, since ValueIndexBase maps absent entries to
		// null first.
		return StorageUtils.deserialize(bytes);
	}
}
