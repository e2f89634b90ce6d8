package org.solmerio.engine.persistence.store.capability;

/**
 * Capability interface implemented by storage systems, which indicates that they
 * are optimized for efficiently storing large amounts of data, so-called blobs.
 */
public interface IBlobStoreSystemCapability extends IStorageSystemCapability {
	// pure marker interface
}
