package org.solmerio.engine.persistence.store.capability;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Capability that can be used by a {@link BranchingStore} to create copies. */
public interface ICopyAndManagementCapability extends IStorageSystemCapability {

	/** Opens a {@link IStore sibling}. */
	IStore openSiblingStore(String nameSuffix) throws StorageException;

	/** Returns <code>true</code> if a {@link IStore sibling} exists. */
	boolean siblingStoreExists(String nameSuffix) throws StorageException;

	/** Creates a copy of source to target. */
	void copyToSiblingStore(String sourceStoreNameSuffix, String targetStoreNameSuffix) throws StorageException;

	/** Deletes a {@link IStore sibling}. */
	void deleteSiblingStore(String nameSuffix) throws StorageException;
}
