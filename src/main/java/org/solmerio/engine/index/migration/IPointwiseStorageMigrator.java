package org.solmerio.engine.index.migration;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A common interface for pointwise storage migrators.
 *
 * Pointwise migrators run for each entry of a store separately. This means that
 * they cannot access other entries of the same store, but should be easier to
 * implement.
 */
public interface IPointwiseStorageMigrator extends ISingleStoreMigrator {

	/** Migrates a single entry from the old store. */
	PairList<byte[], byte[]> migrate(byte[] key, byte[] value) throws StorageException;

}
