package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockAccessLayer;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockHandle;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Implements a B*-Tree with copy on write semantics for updates and bulk
 * insertion and removal based on sorted key lists. Updates write new blocks
 * and return the address of the new root block, while the blocks replaced by
 * the update are invalidated once the last user of the old root block releases
 * it.
 * 
 * Be aware that this creates a reference cycle between a
 * {@link BTreeNodeBase} and a {@link BTree}. So both classes have to be used
 * together.
 * 
 * @see BTree#close()
 */
public class BTree implements AutoCloseable {

	/** An {@link IKeyValueRemovalListener} that is informed about removed key/value pairs. */
	@FunctionalInterface
	public static interface IKeyValueRemovalListener {

		/** Empty implementation of {@link IKeyValueRemovalListener}. */
		IKeyValueRemovalListener EMPTY = (key, value) -> {
		};

		/**
		 * Method that is notified about key/value pairs removed from the original
		 * B-Tree as result of an update operation.
		 */
		public void reportRemovedValue(CompositeKey key, ByteArraySlice value);
	}

	/**
	 * Analogous to {@link IKeyValueRemovalListener} with knowledge about store
	 * identity of key/value pair.
	 */
	@FunctionalInterface
	public static interface IKeyValueWithStoreRemovalListener {

		/**
		 * Method that is notified about key/value pairs removed from the original
		 * B-Tree as result of an update operation.
		 */
		public void reportRemovedValue(CompositeKey key, ByteArraySlice value, long storeId);
	}

	/** Table or store identity. */
	final long tableId;

	/** Access layer of the block cache. */
	final IBlockAccessLayer blockLayer;

	/** Address of root block. */
	private final long rootBlockAddress;

	/** Whether this tree contains meta data. */
	private final boolean isMetaDataTree;

	/**
	 * Associated {@link RootBlockAddressManager} that tracks the usage of root
	 * blocks.
	 */
	private final RootBlockAddressManager rootBlockLock;

	/**
	 * Internal memory representation of the root node that is reused once it is
	 * loaded.
	 */
	private BTreeNodeBase<?> rootNode;

	/** Constructor. */
	BTree(long tableId, IBlockAccessLayer blockLayer, long rootBlockAddress,
			RootBlockAddressManager rootBlockLock, boolean isMetaDataTree) {
		this.tableId = tableId;
		this.blockLayer = blockLayer;
		this.rootBlockAddress = rootBlockAddress;
		this.rootBlockLock = rootBlockLock;
		this.isMetaDataTree = isMetaDataTree;
	}

	/** Invokes tree traversal to search for a single value based on full correct key. */
	public ByteArraySlice getValue(ByteArraySlice key) throws StorageException {
		// Only the nodes along the search path are loaded. They stay cached under the root node
		// until close.
		return ensureRootNode().getValue(new CompositeKey(key));
	}

	/** Creates new {@link BTreeIterator}. */
	public BTreeIterator createIterator() throws StorageException {
		return new BTreeIterator(ensureRootNode());
	}

	/** Retrieves the largest key in the B-Tree or <code>null</code> if it is empty. */
	public CompositeKey getLastKey() throws StorageException {

		// Follows the rightmost child at each level, since only that leaf can hold the largest
		// key. The root is never absent because an empty tree is stored as one empty leaf, so an
		// empty leaf here means an empty tree.
		BTreeNodeBase<?> node = ensureRootNode();
		while (node instanceof BTreeInnerNode) {
			BTreeInnerNode innerNode = (BTreeInnerNode) node;
			node = innerNode.getChild(innerNode.getSize() - 1);
		}

		BTreeLeafNode leaf = (BTreeLeafNode) node;
		if (leaf.getSize() == 0) {
			return null;
		}

		return leaf.getKey(leaf.getSize() - 1);
	}

	/**
	 * Inserts or replaces the given sorted key/value pairs and returns the
	 * address of the new root block.
	 */
	public long insertOrReplaceOrderedValues(
			PairList<ByteArraySlice, ByteArraySlice> sortedKeysValues,
			int inclusiveStartIndex, int exclusiveEndIndex,
			IKeyValueRemovalListener replacedKeyValueListener)
			throws StorageException {
		// Only the in-memory nodes change here. rootBlockAddress is final, so this tree keeps
		// describing the old root, and the new one is only reachable through the returned address.
		ensureRootNode().insertOrderedValues(
				sortedKeysValues.mapFirst(key -> new CompositeKey(key)),
				inclusiveStartIndex, exclusiveEndIndex, replacedKeyValueListener);
		return persistChanges();
	}

	/**
	 * Deletes all given keys and returns the address of the new root block.
	 */
	public long removeOrderedKeys(List<ByteArraySlice> sortedKeys,
			int inclusiveStartIndex, int exclusiveEndIndex,
			IKeyValueRemovalListener removedKeyValueListener) throws StorageException {
		ensureRootNode().removeOrderedKeys(
				CollectionUtils.map(sortedKeys, CompositeKey::new), inclusiveStartIndex,
				exclusiveEndIndex, removedKeyValueListener);
		return persistChanges();
	}

	/**
	 * Persist the entire change set of the B-Tree up to the root and return the new
	 * address of the (new) root block. Replaced blocks are registered for
	 * invalidation.
	 */
	private long persistChanges() throws StorageException {
		// Blocks replaced by this update are not invalidated now, because users of the old root
		// may still read them. They are handed over to be invalidated on the last release of the
		// old root.
		Set<Long> addressesToInvalidate = new HashSet<>();
		try {
			// Forced, because the root has no sibling it could be merged into when it is small.
			PairList<Long, CompositeKey> pointers = ensureRootNode()
					.persist(addressesToInvalidate, true, isMetaDataTree);

			// we are above the root level already, thus we add an additional level now
			while (pointers.size() > 1) {
				pointers = BTreeInnerNode.writeInnerNode(pointers.extractFirstList(),
						pointers.extractSecondList().subList(0, pointers.size() - 1),
						blockLayer, tableId, isMetaDataTree);
			}
			// No pointer means every entry was removed.
			if (pointers.isEmpty()) {
				// root node is not allowed to be null, we thus replace it by an empty leaf
				return blockLayer.writeBlock(isMetaDataTree, slice -> BlockLeafNode
						.createEmptyLeafNode(slice, tableId));
			}

			// collapse trivial hierarchies, i.e. inner nodes with a single child
			return collapseTrivialHierarchy(pointers.getFirst(0), addressesToInvalidate);
		} finally {
			// makes sure the list is not lost even if there was an exception above
			this.rootBlockLock.addInvalidationAddressOnLastRelease(rootBlockAddress,
					addressesToInvalidate);
		}
	}

	/**
	 * Takes the potentially new root block address and skips trivial
	 * hierarchies of inner nodes starting there. The second parameter is needed
	 * since this method is recursive for accumulation purposes.
	 */
	private long collapseTrivialHierarchy(long newRootAddress,
			Set<Long> addressesToInvalidate) throws StorageException {
		// target address could be still indirect, hence we resolve it first
		newRootAddress = blockLayer.resolveBlockAddress(newRootAddress);
		// The handle stays held while recursing into the only child and is released on the way
		// back.
		IBlockHandle blockHandle = blockLayer.accessBlock(newRootAddress);
		BlockNodeBase blockNode = BlockNodeBase.wrap(blockHandle.accessData());
		try {
			// An inner node with zero keys has exactly one child and is skipped. Example: two such
			// nodes stacked above a leaf yield the leaf address and both are invalidated.
			if (!blockNode.isInnerNode() || blockNode.getKeyCount() != 0) {
				return newRootAddress;
			}
			// This node is not reachable from the returned root.
			addressesToInvalidate.add(newRootAddress);
			return collapseTrivialHierarchy(
					((BlockInnerNode) blockNode).getChildPointer(0), addressesToInvalidate);
		} finally {
			blockHandle.releaseBlock();
		}
	}

	/**
	 * Ensures that the root node is loaded into memory and returns the memory node
	 * representing the root block.
	 */
	private BTreeNodeBase<?> ensureRootNode() throws StorageException {
		if (rootNode == null) {
			rootNode = this.loadNode(rootBlockAddress);
		}
		return rootNode;
	}

	/**
	 * Access node given by address and delivers the associated memory node.
	 */
	BTreeNodeBase<?> loadNode(long blockAddress) throws StorageException {
		// The handle is not released here. The created node owns it until releaseBlocks.
		IBlockHandle blockHandle = blockLayer.accessBlock(blockAddress);
		BlockNodeBase blockNode = BlockNodeBase.wrap(blockHandle.accessData());
		if (blockNode instanceof BlockInnerNode) {
			return new BTreeInnerNode((BlockInnerNode) blockNode, blockHandle, this);
		}
		if (blockNode instanceof BlockLeafNode) {
			return new BTreeLeafNode((BlockLeafNode) blockNode, blockHandle, this);
		}

		throw new AssertionError(
				"Unknown subclass of " + BlockNodeBase.class + ": " + blockNode.getClass());
	}

	/** Registers a release action on the last available release of the tree. */
	public void addReleaseAction(Runnable action) {
		this.rootBlockLock.addActionOnLastRelease(rootBlockAddress, action);
	}

	@Override
	public void close() {
		if (rootNode != null) {
			// Node handles are released before the root itself, whose last release may trigger
			// deferred invalidations.
			rootNode.releaseBlocks();
		}
		this.rootBlockLock.release(rootBlockAddress);
	}

	/** Returns the address of the root block this tree was initialized with. */
	public long getRootBlockAddress() {
		return rootBlockAddress;
	}

	/**
	 * All blocks are marked as invalid by a new address of the (empty leaf root)
	 * block in the tree. Returns the address of this new root block.
	 */
	public long clearAllBlocks(IKeyValueWithStoreRemovalListener removalListener)
			throws StorageException {
		// Only blocks carrying this table id are collected, and blocks of other stores stay. The
		// listener is called right away, while invalidation waits for the last release of the old
		// root.
		Set<Long> addressesToInvalidate = collectBlocksToInvalidate(
				Collections.singleton(rootBlockAddress), Collections.singleton(tableId),
				blockLayer, removalListener);
		this.rootBlockLock.addInvalidationAddressOnLastRelease(rootBlockAddress,
				addressesToInvalidate);
		return blockLayer.writeBlock(isMetaDataTree,
				slice -> BlockLeafNode.createEmptyLeafNode(slice, tableId));
	}

	/**
	 * Invalidates all entries from the given list of root blocks and store ids
	 * matching the root block. It also removes all key/value pairs using the given
	 * removal listener.
	 */
	public static void invalidateAllBlocks(Set<Long> rootBlockAddresses,
			Set<Long> storeIds, IBlockAccessLayer blockLayer,
			IKeyValueWithStoreRemovalListener removalListener) throws StorageException {
		// Unlike clearAllBlocks, invalidation happens immediately rather than on a last release.
		blockLayer
				.invalidateBlocks(collectBlocksToInvalidate(rootBlockAddresses, storeIds,
						blockLayer, removalListener));
	}

	/**
	 * Collects all blocks of the given stores that can be reached from the given
	 * roots.
	 */
	private static Set<Long> collectBlocksToInvalidate(Set<Long> rootBlockAddresses,
			Set<Long> storeIds, IBlockAccessLayer blockLayer,
			IKeyValueWithStoreRemovalListener removalListener) throws StorageException {
		Set<Long> blocksToInvalidate = new HashSet<>();
		Stack<Long> blocksToProcess = new Stack<>();

		// Stored addresses may be indirect and are resolved before pushing. The stack gives a
		// depth-first walk.
		rootBlockAddresses.forEach(
				address -> blocksToProcess.add(blockLayer.resolveBlockAddress(address)));

		while (!blocksToProcess.isEmpty()) {
			long nextAddress = blocksToProcess.pop();

			IBlockHandle blockHandle = blockLayer.accessBlock(nextAddress);
			ByteArraySlice block = blockHandle.accessData();
			try {
				BlockNodeBase node = BlockNodeBase.wrap(block);
				// add returns false for a block already seen, so a block reachable from several
				// roots is processed and reported once. Blocks of other stores are neither
				// collected nor descended into.
				if (storeIds.contains(node.getStoreId()) && blocksToInvalidate.add(nextAddress)) {
					processNodeForInvalidation(blockLayer, removalListener, blocksToProcess,
							node);
				}
			} finally {
				// Released even if the removal listener throws.
				blockHandle.releaseBlock();
			}
		}

		return blocksToInvalidate;
	}

	/**
	 * Unwraps {@link BlockNodeBase} to add child references to the traversal
	 * stack or to notify the removal listener.
	 */
	private static void processNodeForInvalidation(IBlockAccessLayer blockLayer,
			IKeyValueWithStoreRemovalListener removalListener,
			Stack<Long> blocksToProcess, BlockNodeBase node) {
		if (node instanceof BlockInnerNode) {
			((BlockInnerNode) node).getAllChildPointers().forEach(
					address -> blocksToProcess.add(blockLayer.resolveBlockAddress(address)));
		} else {
			// Pairs are reported with the store id of the leaf block that holds them.
			long storeId = node.getStoreId();
			((BlockLeafNode) node).getAllKeysValues().forEach((key, value) -> removalListener
					.reportRemovedValue(key, value, storeId));
		}
	}
}
