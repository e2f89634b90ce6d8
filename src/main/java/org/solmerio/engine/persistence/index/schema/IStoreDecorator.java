package org.solmerio.engine.persistence.index.schema;

import org.solmerio.engine.persistence.store.IStore;

/** Wraps the store of an index before the index is created, e.g. to make it read-only or to record changes. */
@FunctionalInterface
public interface IStoreDecorator {

	/** Returns the decorated store. */
	IStore decorate(IStore store);
}
