package org.solmerio.engine.persistence.index;

import java.util.OptionalLong;

import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that records the time of its last change, e.g. to be used as the ETag of a service reading the index.
 */
public interface IChangeTrackingIndex {

	/** Returns the timestamp of the last change or empty if none was recorded. */
	OptionalLong getLastChangeTimestamp() throws StorageException;
}
