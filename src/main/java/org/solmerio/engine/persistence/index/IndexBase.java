package org.solmerio.engine.persistence.index;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;

/** Base class for indexes that keep their data in a single store. */
public abstract class IndexBase implements IStorageIndex {

	/** The store of the index. */
	protected final ConvenientStore store;

	/** Constructor. */
	protected IndexBase(IStore store) {
		this.store = new ConvenientStore(store);
	}
}
