package org.solmerio.engine.persistence.store.capability;

/** Tells how expensive it is to remove stores and storage systems. */
public class RemovalCostCapability implements IStorageSystemCapability {

	/** Whether removing a single store is cheap. */
	private final boolean storeRemovalCheap;

	/** Whether removing a whole storage system is cheap. */
	private final boolean storageSystemRemovalCheap;

	/** Constructor. */
	public RemovalCostCapability(boolean storeRemovalCheap, boolean storageSystemRemovalCheap) {
		this.storeRemovalCheap = storeRemovalCheap;
		this.storageSystemRemovalCheap = storageSystemRemovalCheap;
	}

	/** Returns whether removing a single store is cheap. */
	public boolean isStoreRemovalCheap() {
		return storeRemovalCheap;
	}

	/** Returns whether removing a whole storage system is cheap. */
	public boolean isStorageSystemRemovalCheap() {
		return storageSystemRemovalCheap;
	}
}
