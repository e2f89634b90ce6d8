/*
 * Records the wall-clock time in milliseconds as the last change timestamp after each write or
 * removal it overrides. Each override first runs the parent's operation and then calls
 * setLastChangeTimestamp. Because the timestamp is written after the super call, a write that
 * throws records no new timestamp.
 */
package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link ChangeTrackingValueIndexBase} that records the current time as last change timestamp on every write.
 */
public abstract class LastChangeTrackingValueIndexBase<T extends Serializable> extends ChangeTrackingValueIndexBase<T> {

	/** Constructor. */
	protected LastChangeTrackingValueIndexBase(IStore store) {
		super(store);
	}

	/** Records the current time as last change. */
	private void recordChange() throws StorageException {
		// Uses wall-clock time, so a clock that is set back can record a timestamp lower than an
		// earlier one.
		setLastChangeTimestamp(System.currentTimeMillis());
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String key, T value) throws StorageException {
		super.setValue(key, value);
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void setValues(PairList<String, T> keysAndValues) throws StorageException {
		super.setValues(keysAndValues);
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void setValues(Map<String, T> keysAndValues) throws StorageException {
		super.setValues(keysAndValues);
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void removeValue(String key) throws StorageException {
		super.removeValue(key);
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void removeValues(Collection<String> keys) throws StorageException {
		super.removeValues(keys);
		recordChange();
	}

	/** {@inheritDoc} */
	@Override
	public void removeAllEntries() throws StorageException {
		super.removeAllEntries();
		// This is recorded even when the index was already empty, since no check precedes it.
		recordChange();
	}
}
