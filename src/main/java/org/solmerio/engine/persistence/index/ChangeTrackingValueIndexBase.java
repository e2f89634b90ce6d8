/*
 * Adds change tracking to a serialization-based value index by keeping the last change timestamp
 * as one extra entry in the index's own store, under a fixed string key. setLastChangeTimestamp
 * writes the long as bytes, getLastChangeTimestamp reads it back, and isHiddenKey singles out that
 * key among the index entries.
 */
package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.OptionalLong;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Base class combining {@link SerializationBasedValueIndex} with
 * {@link IChangeTrackingIndex}. For further details, see
 * {@link IChangeTrackingIndex}.
 */
public abstract class ChangeTrackingValueIndexBase<T extends Serializable>
		extends SerializationBasedValueIndex<T> implements IChangeTrackingIndex {

	/** Store key for persisting the last change timestamp. */
	public static final String LAST_CHANGE_TIMESTAMP_KEY = "last-change-timestamp-key";

	public ChangeTrackingValueIndexBase(IStore store) {
		super(store);
	}

	@Override
	public OptionalLong getLastChangeTimestamp() throws StorageException {
		byte[] value = store.getWithString(LAST_CHANGE_TIMESTAMP_KEY);
		// A missing entry means no timestamp was ever stored, so an empty optional is returned
		// rather than a zero.
		if (value == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(ByteArrayUtils.byteArrayToLong(value));
	}

	public void setLastChangeTimestamp(long timestamp) throws StorageException {
		// Each call overwrites the previous value under the same key, so only the latest timestamp
		// is kept.
		store.putWithString(LAST_CHANGE_TIMESTAMP_KEY,
				ByteArrayUtils.longToByteArray(timestamp));
	}

	@Override
	protected boolean isHiddenKey(String key) {
		return LAST_CHANGE_TIMESTAMP_KEY.equals(key);
	}

}
