package org.solmerio.engine.persistence.store;

/** Wraps an {@link IStorageSystemProvider} into another one. */
@FunctionalInterface
public interface IStorageSystemProviderDecorator {

	/** Returns the decorated provider. */
	IStorageSystemProvider decorate(IStorageSystemProvider storageSystemProvider);
}
