package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;

/** An index that is used as a building block by other indexes and wraps a store. */
public interface IUtilityIndex {

	/** Returns the store wrapped by this index. */
	IStore getWrappedStore();
}
