package org.solmerio.engine.persistence.rollback;

import java.util.Map;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An index that is not rolled back by its store's branching layer but removes the data of rolled back commits itself.
 */
public interface IRollbackableIndex extends IStorageIndex {

	/**
	 * Removes all data written for commits after the given timestamp of their branch. Branches missing from the map
	 * are not touched.
	 */
	void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException;
}
