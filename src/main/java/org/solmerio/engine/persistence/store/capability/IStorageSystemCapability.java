package org.solmerio.engine.persistence.store.capability;

/**
 * Base interface of optional features of a storage system or store, requested through
 * <code>getCapability(Class)</code>.
 */
public interface IStorageSystemCapability {
	// marker interface
}
