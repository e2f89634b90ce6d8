package org.solmerio.engine.persistence.store.tsdb.block;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/**
 * Handle to one cached block. It is valid from accessBlock until releaseBlock, and
 * refreshAccessIfValid returns false once the block has been invalidated.
 */
public interface IBlockHandle {

	/**
	 * Accesses the data of this block.
	 */
	ByteArraySlice accessData() throws StorageException;

	/**
	 * Refreshes the access on this block to extend its lifetime. Check this
	 * method's return code to see if the refresh failed because the block has
	 * been invalidated in the meantime and cannot be refreshed anymore.
	 *
	 * @return {@code true} if the access could be refreshed or {@code false}
	 *         if the block has been invalidated.
	 */
	boolean refreshAccessIfValid(long newExpectedAddress);

	/**
	 * Notifies the underlying access layer that this block will not be
	 * accessed anymore. After calling this method, the handle cannot be used
	 * for further accesses.
	 */
	void releaseBlock();

	/**
	 * Returns the current address of this block.
	 */
	long getCurrentAddress() throws StorageException;

}
