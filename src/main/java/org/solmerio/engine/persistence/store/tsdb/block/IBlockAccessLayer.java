package org.solmerio.engine.persistence.store.tsdb.block;

import java.util.Collection;
import java.util.OptionalLong;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.node.RootBlockAddressManager;

/**
 * This class coordinates access to the blocks on disk via the segments.
 * Blocks are cached in the memory up to a certain size and special actions
 * can be provided for flushing.
 */
public interface IBlockAccessLayer {

	/**
	 * Returns the address the given block address currently resolves to, which may differ from the
	 * argument.
	 */
	long resolveBlockAddress(long blockAddress);

	/**
	 * The returned handle must be released through IBlockHandle#releaseBlock once it is no longer
	 * needed.
	 */
	IBlockHandle accessBlock(long blockAddress) throws StorageException;

	/**
	 * Stores the given data in a block at the next address and returns the
	 * address for later retrieval.
	 */
	long writeBlock(boolean isMetaDataRootBlock, Function<ByteArraySlice, Integer> sliceWriter) throws StorageException;

	/**
	 * Invalidates the given block addresses.
	 */
	void invalidateBlocks(Collection<Long> blockAddressesToDelete);

	/**
	 * Reads the segments to recover the latest address of a metadata root
	 * block.
	 */
	OptionalLong recoverMetaDataRootBlockAddress() throws StorageException;

	/**
	 * Registrations should be paired with deregisterRootBlockAddressManager when the manager is no
	 * longer used.
	 */
	void registerRootBlockAddressManager(RootBlockAddressManager manager);

	void deregisterRootBlockAddressManager(RootBlockAddressManager manager);

	void registerStoreCopy(long copiedTableId, long rootBlockAddressInNewCopy);

}
