package org.solmerio.engine.persistence.store.base;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;

/** Store that provides the {@link StorageStringAbbreviator} of its storage system to the index using it. */
public class StoreWithAbbreviationSupport extends DelegatingStore {

	/** The abbreviator. */
	private final StorageStringAbbreviator abbreviator;

	/** Constructor. */
	public StoreWithAbbreviationSupport(IStore store, StorageStringAbbreviator abbreviator) {
		super(store);
		this.abbreviator = abbreviator;
	}

	/** Returns the abbreviator. */
	public StorageStringAbbreviator getAbbreviator() {
		return abbreviator;
	}
}
