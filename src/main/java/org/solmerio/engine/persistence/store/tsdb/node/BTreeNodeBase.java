package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockHandle;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.PairList;

/**
 * BTree container class which holds a persisted node. Basic connection of main BTree and Blocklayer. Combines a
 * {@link BlockNodeBase} with data from the Blocklayer for the purpose of holding them temporarily in memory to cache
 * changes to the tree, so they are not immediately serialized.
 */
/* package */abstract class BTreeNodeBase<N extends BlockNodeBase> {

	/** corresponding node layer base node */
	protected final N blockNode;

	/** handle of the block from which this node was constructed. */
	protected final IBlockHandle blockHandle;

	/** reference to the surrounding tree */
	protected final BTree tree;

	/** Creates new tree node. */
	protected BTreeNodeBase(N blockNode, IBlockHandle blockHandle, BTree tree) {
		// blockNode is the persisted view of the block behind blockHandle. Subclasses buffer
		// changes separately until persist writes a new block.
		this.blockNode = blockNode;
		this.blockHandle = blockHandle;
		this.tree = tree;
	}

	/**
	 * Returns data associated with given entry or null if none is found. Returns slice directly pointing into the
	 * current block, so it must not be used beyond the life time of the block.
	 */
	public abstract ByteArraySlice getValue(CompositeKey key) throws StorageException;

	/**
	 * Inserts pairs of keys and values into this node in blocks, so the ordering gets preserved. This allows
	 * implementations to perform insert with a linear cost instead of a linear cost times ld for the count. In order to
	 * support a removal listener, the implementation can skip adding an unchanged key, i.e., if the corresponding value
	 * is equivalent to the existing one in the tree.
	 * 
	 * @param keysValuesToInsert
	 *            This list is guaranteed to NOT be changed.
	 * @param replacedKeyValueListener
	 *            receives the removed key and values
	 */
	public abstract void insertOrderedValues(PairList<CompositeKey, ByteArraySlice> keysValuesToInsert,
			int inclusiveStartIndex, int exclusiveEndIndex, BTree.IKeyValueRemovalListener replacedKeyValueListener)
			throws StorageException;

	/** Removes all given subkeys and reports them to the given listener. */
	public abstract void removeOrderedKeys(List<CompositeKey> keysToRemove, int inclusiveStartIndex,
			int exclusiveEndIndex, BTree.IKeyValueRemovalListener removedKeyValueListener) throws StorageException;

	/**
	 * Persists this node. If the serialized size of this node is too large, splits this node. In this case, this method
	 * may return multiple results.
	 * 
	 * @param addressesToInvalidate
	 *            list to which the underlying addresses corresponding to this node are added if they shall be
	 *            invalidated.
	 * @param force
	 *            if true, the node is persisted even if it is not full.
	 * @param isMetaDataTreeRoot
	 *            receives whether the leaf node written by this method is the root node of the meta data tree. This is
	 *            expected to be false if multiple nodes need to be written whose keys and values are reported to the
	 *            meta data tree.
	 *
	 * @return list containing new addresses of pages to be replaced in the parent node and, for all but the last node
	 *         written, interleaved separator keys to be added to the parent node. If this method returns the list
	 *         [addr1, key1, addr2], this means that addr1 must be put in the parent node instead of this node, and a
	 *         new entry for key1 and addr2 must be added directly after it, holding keys that are equal or bigger than
	 *         key1 and smaller than all following keys of this node. If a node is not written, indicates this by
	 *         returning null. If a node is empty, indicates this by returning empty list.
	 * @throws StorageException
	 *             if the node can not be written.
	 */
	public abstract PairList<Long, CompositeKey> persist(Set<Long> addressesToInvalidate, boolean force,
			boolean isMetaDataTreeRoot) throws StorageException;

	/**
	 * Releases the underlying block and makes it available for eviction. The caller must ensure that it is not
	 * referenced and used again.
	 */
	public void releaseBlocks() {
		// Slices from blockNode, such as values returned by getValue, point into this block. They
		// must not be used after release.
		blockHandle.releaseBlock();
	}

	/**
	 * Merges predecessorNode into this node and separates with separatingKey.
	 */
	protected abstract void mergeIn(BTreeNodeBase<?> predecessorNode, CompositeKey separatingKey);

}
