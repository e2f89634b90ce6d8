package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockAccessLayer;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * <p>
 * A cursor on a tree. A cursor handles all block allocations and blocks itself by holding on to its root block,
 * effectively blocking it (and by that, any concurrent writes to the resulting snapshot). Therefore, the cursor needs
 * to be closed when it is no longer needed!
 * <p>
 * Opening a cursor might not return the latest version of the underlying tree. If some form of transactionality between
 * multiple trees is needed, additional synchronization is necessary.
 * <p>
 * A cursor is not supposed to be used by multiple threads at once, as it holds state inside its fields. However,
 * multiple cursors can operate on the same tree concurrently.
 * <p>
 * The cursor is positioned on an entry (which can also be none).
 */
public class TsdbCursor implements AutoCloseable {

	/** Id of the table this cursor works on. */
	private final long tableId;

	/** Access to the underlying file. */
	private final IBlockAccessLayer blockLayer;

	/** The address of the root block. */
	private final long rootBlockAddress;
	/**
	 * Used to signal that the root node is no longer needed on close.
	 */
	private final RootBlockAddressManager rootBlockLock;

	/**
	 * A stack of top level addresses determining the path from the root through the tree to the current key read by the
	 * cursor.
	 */
	private final List<Long> blockAddresses = new ArrayList<Long>();

	/**
	 * A temporary list for storing addresses of blocks that should be invalidated after making a clone of it.
	 */
	private final List<Long> addressesToInvalidate = new ArrayList<Long>();

	/** A stack of top nodes determining the path of nodes to the current key read by the cursor. */
	private final List<TsdbNodeBase> nodes = new ArrayList<TsdbNodeBase>();

	/**
	 * A stack of indexes determining the current key read by the cursor. A negative value in the leaf indicates an
	 * unsuccessful seek and encodes the insertion point.
	 */
	private final List<Integer> keyIndexes = new ArrayList<Integer>();

	/** Constructor. */
	/* package */ TsdbCursor(long tableId, IBlockAccessLayer blockLayer, long rootBlockAddress,
			RootBlockAddressManager rootBlockLock) {
		// The caller hands over a hold on rootBlockAddress; close() gives it back, so every cursor
		// must be closed.
		this.tableId = tableId;
		this.blockLayer = blockLayer;
		this.rootBlockAddress = rootBlockAddress;
		this.rootBlockLock = rootBlockLock;
	}

	/** Returns the address of the root block for the snapshot opened with this cursor. */
	public long getRootBlockAddress() {
		return rootBlockAddress;
	}

	/**
	 * Tries to seek the key in the tree. If the key does not exist, the cursor is positioned at the insertion point.
	 * 
	 * @return <code>true</code> if the key exactly exists in the tree, <code>false</code> otherwise.
	 */
	public boolean seek(byte[] key) throws StorageException {
		return seek(new ByteArraySlice(key));
	}

	/**
	 * Tries to seek the key in the tree. If the key does not exist, the cursor is positioned at the insertion point.
	 * 
	 * @return <code>true</code> if the key exactly exists in the tree, <code>false</code> otherwise.
	 */
	public boolean seek(ByteArraySlice key) throws StorageException {
		clear();
		long nextBlockAddress = rootBlockAddress;
		while (true) {
			ByteArraySlice block = blockLayer.accessBlock(nextBlockAddress);
			// An address already on the path means a child pointer leads back up; without this
			// check the loop would never end.
			if (blockAddresses.contains(nextBlockAddress)) {
				throw new AssertionError("Detected recursion in tree, which should never happen!");
			}
			blockAddresses.add(nextBlockAddress);
			TsdbNodeBase node = TsdbNodeBase.wrap(block);
			nodes.add(node);

			int index = node.findKey(key);
			if (!node.isInnerNode()) {
				// In a leaf a negative index is kept; it encodes the insertion point p as -p-1 and
				// is decoded by advance and insertOrReplaceValue.
				keyIndexes.add(index);
				return index >= 0;
			} else {
				// Inner nodes hold n keys and n+1 children, and a separator k splits them so that
				// left keys < k <= right keys; an exact hit on a separator must therefore go
				// right. Worked: findKey -3 (no hit, insertion point 2) picks child 2, and findKey
				// 1 (equals key 1) also picks child 2.
				if (index < 0) {
					index = -index - 1;
				} else {
					index++;
				}
				keyIndexes.add(index);
				nextBlockAddress = blockLayer.resolveBlockAddress(((TsdbInnerNode) node).getChildPointer(index));
			}
		}
	}

	/** Advance to the first key/value in the tree. If no key/value is available, returns <code>false</code>. */
	public boolean seekFirst() throws StorageException {
		clear();
		ByteArraySlice block = blockLayer.accessBlock(rootBlockAddress);
		// The root is recorded before the empty check so that clear() or close() releases it even
		// when false is returned.
		blockAddresses.add(rootBlockAddress);
		TsdbNodeBase node = TsdbNodeBase.wrap(block);
		if (node.getKeyCount() == 0) {
			return false;
		}
		nodes.add(node);
		keyIndexes.add(0);
		extendToFirstLeafKey();
		return true;
	}

	/** Advance to the last key/value in the tree. If no key/value is available, returns <code>false</code>. */
	public boolean seekLast() throws StorageException {
		clear();
		ByteArraySlice block = blockLayer.accessBlock(rootBlockAddress);
		blockAddresses.add(rootBlockAddress);
		TsdbNodeBase node = TsdbNodeBase.wrap(block);
		if (node.getKeyCount() == 0) {
			return false;
		}
		nodes.add(node);
		keyIndexes.add(getLastIndex(node));
		int last = nodes.size() - 1;
		while (nodes.get(last).isInnerNode()) {
			long childPointer = blockLayer
					.resolveBlockAddress(((TsdbInnerNode) nodes.get(last)).getChildPointer(keyIndexes.get(last)));
			block = blockLayer.accessBlock(childPointer);
			blockAddresses.add(childPointer);
			TsdbNodeBase childNode = TsdbNodeBase.wrap(block);
			nodes.add(childNode);
			keyIndexes.add(getLastIndex(childNode));
			last++;
		}
		return true;
	}

	/** Returns the last valid index in a node (child index for inner nodes, key index for leaves). */
	private static int getLastIndex(TsdbNodeBase node) {
		// An inner node with n keys has n+1 children, so its last child is n; in a leaf the last
		// key is n-1, which is -1 for an empty leaf.
		if (node.isInnerNode()) {
			return node.getKeyCount();
		}
		return node.getKeyCount() - 1;
	}

	/** Advance to the next key/value in the tree. If no key/value is available, returns <code>false</code>. */
	public boolean advance() throws StorageException {
		int last = keyIndexes.size() - 1;
		if (last < 0) {
			throw new AssertionError("Can not advance key without seeking before!");
		}
		int index = keyIndexes.get(last);
		// After an unsuccessful seek the insertion point already names the next larger key, so it
		// is taken instead of incremented. Example: -3 becomes index 2.
		if (index < 0) {
			index = -index - 1;
		} else {
			index++;
		}
		if (index < nodes.get(last).getKeyCount()) {
			keyIndexes.set(last, index);
			return true;
		}

		do {
			// release leftover blocks
			blockLayer.releaseBlock(blockAddresses.get(last));
			blockAddresses.remove(last);
			nodes.remove(last);
			keyIndexes.remove(last);
		} while (--last >= 0 && keyIndexes.get(last) + 1 > nodes.get(last).getKeyCount());

		// Every level was exhausted: the cursor is past the last key, holds no path blocks
		// anymore, and a further advance fails the assertion above.
		if (last < 0) {
			return false;
		}

		keyIndexes.set(last, keyIndexes.get(last) + 1);
		extendToFirstLeafKey();
		return true;
	}

	/** Extend the key path to the first key in the given sub tree. */
	private void extendToFirstLeafKey() throws StorageException {
		// Precondition: the last node on the path already has its index set to the child to
		// descend into; every level added below starts at index 0.
		int last = nodes.size() - 1;
		while (nodes.get(last).isInnerNode()) {
			long childPointer = blockLayer
					.resolveBlockAddress(((TsdbInnerNode) nodes.get(last)).getChildPointer(keyIndexes.get(last)));
			ByteArraySlice block = blockLayer.accessBlock(childPointer);
			blockAddresses.add(childPointer);
			nodes.add(TsdbNodeBase.wrap(block));
			keyIndexes.add(0);
			last++;
		}
	}

	/** Returns the key at the current cursor position. */
	public ByteArraySlice getKey() {
		int last = keyIndexes.size() - 1;
		if (last < 0) {
			throw new AssertionError("Can not get key without seeking before!");
		}

		int index = keyIndexes.get(last);
		if (index < 0) {
			throw new AssertionError("Can not get key after unsuccessful seek!");
		}

		return nodes.get(last).getKey(index);
	}

	/** Returns the value at the current cursor position. */
	public ByteArraySlice getValue() {
		int last = keyIndexes.size() - 1;
		if (last < 0) {
			throw new AssertionError("Can not get value without seeking before!");
		}

		int index = keyIndexes.get(last);
		if (index < 0) {
			throw new AssertionError("Can not get value after unsuccessful seek!");
		}

		return ((TsdbLeafNode) nodes.get(last)).getValue(index);
	}

	@Override
	public void close() {
		clear();
		// Path blocks are released before the hold on the root is given back.
		rootBlockLock.release(rootBlockAddress);
	}

	/** Releases all held blocks and clears all state. */
	private void clear() {
		for (long blockAddress : blockAddresses) {
			blockLayer.releaseBlock(blockAddress);
		}
		blockAddresses.clear();
		nodes.clear();
		keyIndexes.clear();
		// Pending invalidation addresses are dropped too, so each write starts with its own list.
		addressesToInvalidate.clear();
	}

	/** Marks the block with the given address for invalidation if it belongs to this table. */
	private void invalidateIfTableMatches(TsdbNodeBase node, long address) {
		if (node.getStoreId() == tableId) {
			addressesToInvalidate.add(address);
		}
	}

	/**
	 * Inserts the given key/value in the tree and returns the new root pointer. If there is already an entry with the
	 * same key, the value is replaced.
	 */
	public long insertOrReplaceValue(ByteArraySlice key, ByteArraySlice value) throws StorageException {
		int last = keyIndexes.size() - 1;
		if (last < 0) {
			throw new AssertionError("Can not replace value without seeking before!");
		}
		PairList<ByteArraySlice, ByteArraySlice> keysValues = ((TsdbLeafNode) nodes.get(last)).getAllKeysValues();

		// The cursor must have been placed by seek with this same key; the key argument is used
		// only on insert, and a replace keeps the stored key.
		int index = keyIndexes.get(last);
		if (index >= 0) {
			// replace existing key
			keysValues.setSecond(index, value);
		} else {
			// insert at insertion point
			keysValues.insert(-index - 1, key, value);
		}

		return updateLeafNodeAndInnerNodeHierarchy(keysValues);
	}

	/** Removes the value at the current cursor position and returns a new root pointer. */
	public long removeValue() throws StorageException {
		int last = keyIndexes.size() - 1;
		if (last < 0) {
			throw new AssertionError("Can not remove value without seeking before!");
		}

		int index = keyIndexes.get(last);
		if (index < 0) {
			throw new AssertionError("Can not remove value after unsuccessful seek!");
		}

		PairList<ByteArraySlice, ByteArraySlice> keysValues = ((TsdbLeafNode) nodes.get(last)).getAllKeysValues();
		keysValues.remove(index);

		return updateLeafNodeAndInnerNodeHierarchy(keysValues);
	}

	/**
	 * Updates the leaf node in which the current position of this cursor is located with the given key/values and then
	 * updates the entire tree hierarchy up until the root node. Invalidates all blocks on the path from the root to the
	 * updated leaf which belong to this table.
	 * <p>
	 * Splits/merges the leaf if needed.
	 * 
	 * @return the new address of the root node
	 */
	private long updateLeafNodeAndInnerNodeHierarchy(PairList<ByteArraySlice, ByteArraySlice> keysValues)
			throws StorageException {
		// This loop must run before any neighbor address is appended to blockAddresses; until then
		// blockAddresses and nodes have equal length and index i names the same block in both. The
		// whole path is queued because every node on it is replaced by a rewritten copy.
		for (int i = 0; i < blockAddresses.size(); i++) {
			invalidateIfTableMatches(nodes.get(i), blockAddresses.get(i));
		}
		long newRootAddress;
		int size = TsdbLeafNode.getLeafNodeSize(keysValues);
		// A leaf above 4096 bytes is split; one below 2048 bytes is merged or balanced unless it
		// is the root, which may shrink to any size, even empty.
		if (size > 4096) {
			newRootAddress = handleOverfullLeafNode(keysValues);
		} else if (size < 2048 && nodes.size() > 1) {
			newRootAddress = handleUnderfullLeafNode(keysValues, size);
		} else {
			// no node split needed, at most one-side updates
			long newAddress = blockLayer.writeBlock(slice -> TsdbLeafNode.createLeafNode(slice, tableId, keysValues,
					0, keysValues.size()));
			newRootAddress = updateInnerNodes(new SinglePointerUpdateOperation(newAddress));
		}
		// The replaced blocks are not invalidated here but handed over keyed by the root address
		// this cursor holds.
		rootBlockLock.addInvalidationAddressOnLastRelease(rootBlockAddress, addressesToInvalidate);
		// The cursor itself stays on the old snapshot, since rootBlockAddress is final and the
		// path lists still hold the old nodes; the new tree is reached only through the returned
		// root.
		return newRootAddress;
	}

	/**
	 * Handles an overfull leaf node by splitting it into two.
	 * 
	 * @return the new address of the root node
	 */
	private long handleOverfullLeafNode(PairList<ByteArraySlice, ByteArraySlice> keysValues)
			throws StorageException {
		int splitIndex = determineLeafNodeSplitIndex(keysValues);
		long newAddress = blockLayer
				.writeBlock(slice -> TsdbLeafNode.createLeafNode(slice, tableId, keysValues, 0, splitIndex));
		long secondAddress = blockLayer.writeBlock(
				slice -> TsdbLeafNode.createLeafNode(slice, tableId, keysValues, splitIndex, keysValues.size()));
		// determine shortest key separating both new nodes
		ByteArraySlice separatingKey = determineShortestSeparatingKey(keysValues.getFirst(splitIndex - 1),
				keysValues.getFirst(splitIndex));
		return updateInnerNodes(new SplitPointerOperation(newAddress, secondAddress, separatingKey));
	}

	/**
	 * Handles an underfull leaf node through merging/balancing. Prefers merging over balancing and balancing towards
	 * the side with the smaller node.
	 * <p>
	 * If the parent node of this leaf is underfull but cannot be merged, it might only temporarily be so and a new
	 * underfull node will be created at a higher level.
	 * 
	 * @return the new address of the root node
	 */
	private long handleUnderfullLeafNode(PairList<ByteArraySlice, ByteArraySlice> keysValues, int predictedSize)
			throws AssertionError, StorageException {
		int parentIndex = nodes.size() - 2;
		if (parentIndex < 0) {
			// leaf is also root -> we can never get underfull
			throw new AssertionError("This should never get called for the root node!");
		}

		TsdbInnerNode parentNode = (TsdbInnerNode) nodes.get(parentIndex);
		int parentKeyIndex = keyIndexes.get(parentIndex);

		// find neighbor blocks which may be needed
		ByteArraySlice leftNeighbor = null;
		long leftNeighborPointer = 0;
		if (parentKeyIndex > 0) {
			// there is a child to the left that might be merged
			leftNeighborPointer = blockLayer.resolveBlockAddress(parentNode.getChildPointer(parentKeyIndex - 1));
			leftNeighbor = blockLayer.accessBlock(leftNeighborPointer);
			// Neighbor blocks are appended to blockAddresses only so that clear() releases them;
			// nodes and keyIndexes are not extended, so after this the path lists no longer have
			// equal length.
			blockAddresses.add(leftNeighborPointer);
		}
		ByteArraySlice rightNeighbor = null;
		long rightNeighborPointer = 0;
		if (parentKeyIndex < parentNode.getKeyCount()) {
			// there is a child to the right that might be merged
			rightNeighborPointer = blockLayer.resolveBlockAddress(parentNode.getChildPointer(parentKeyIndex + 1));
			rightNeighbor = blockLayer.accessBlock(rightNeighborPointer);
			blockAddresses.add(rightNeighborPointer);
		}
		if (leftNeighbor == null && rightNeighbor == null) {
			// if both sides of the child don't exist, there at least two childs and the parent child node should be
			// merged with this very child node (this should not get called)
			throw new AssertionError("Should not happen as we expect at least two child nodes for a parent.");
		}

		// Try to merge with left neighbor if possible. Starting approach: maybe neighbor gets so full that a split is
		// needed.
		if (leftNeighbor != null && (leftNeighbor.getLength() + predictedSize) <= 4096) {
			TsdbLeafNode leftNode = (TsdbLeafNode) TsdbNodeBase.wrap(leftNeighbor);
			PairList<ByteArraySlice, ByteArraySlice> mergedValues = PairList.concatenate(leftNode.getAllKeysValues(),
					keysValues);
			long mergedNodeAddress = blockLayer
					.writeBlock(slice -> TsdbLeafNode.createLeafNode(slice, tableId, mergedValues));
			invalidateIfTableMatches(leftNode, leftNeighborPointer);
			// indexDelta -1 makes the parent drop the separator left of this child, and the left
			// neighbor's pointer slot takes the merged leaf.
			return updateInnerNodes(new MergeTwoPointersUpdateOperation(mergedNodeAddress, -1));
		}

		// Try to merge with right neighbor if possible. Starting approach: maybe neighbor gets so full that a split is
		// needed.
		if (rightNeighbor != null
				&& (rightNeighbor.getLength() + predictedSize) <= 4096) {
			TsdbLeafNode rightNode = (TsdbLeafNode) TsdbNodeBase.wrap(rightNeighbor);
			PairList<ByteArraySlice, ByteArraySlice> mergedValues = PairList.concatenate(keysValues,
					rightNode.getAllKeysValues());
			long mergedNodeAddress = blockLayer
					.writeBlock(slice -> TsdbLeafNode.createLeafNode(slice, tableId, mergedValues));
			invalidateIfTableMatches(rightNode, rightNeighborPointer);
			return updateInnerNodes(new MergeTwoPointersUpdateOperation(mergedNodeAddress, 0));
		}

		// merge not possible, balance with smallest neighbor
		int indexDelta = 0;
		PairList<ByteArraySlice, ByteArraySlice> mergedValues;
		// On equal lengths the left neighbor is used. Balancing happens only when a merge would
		// exceed 4096 bytes, so splitting the combined entries gives two leaves of roughly half
		// that each.
		if (rightNeighbor != null && (leftNeighbor == null || leftNeighbor.getLength() < rightNeighbor.getLength())) {
			// balance with right neighbor
			TsdbLeafNode rightNode = (TsdbLeafNode) TsdbNodeBase.wrap(rightNeighbor);
			mergedValues = PairList.concatenate(keysValues, rightNode.getAllKeysValues());
			invalidateIfTableMatches(rightNode, rightNeighborPointer);
		} else {
			// balance with left neighbor
			indexDelta = -1;
			TsdbLeafNode leftNode = (TsdbLeafNode) TsdbNodeBase.wrap(leftNeighbor);
			mergedValues = PairList.concatenate(leftNode.getAllKeysValues(), keysValues);
			invalidateIfTableMatches(leftNode, leftNeighborPointer);
		}

		// Depending on sibling's size, we might end up slightly below minimum size, which should be fine as the entries
		// are only added anyway. Potentially, in that case a new pair of leaves could be created.
		int splitIndex = determineLeafNodeSplitIndex(mergedValues);
		long newAddress = blockLayer
				.writeBlock(slice -> TsdbLeafNode.createLeafNode(slice, tableId, mergedValues, 0, splitIndex));
		long secondAddress = blockLayer.writeBlock(
				slice -> TsdbLeafNode.createLeafNode(slice, tableId, mergedValues, splitIndex, mergedValues.size()));
		// determine shortest key separating both new nodes
		ByteArraySlice separatingKey = determineShortestSeparatingKey(mergedValues.getFirst(splitIndex - 1),
				mergedValues.getFirst(splitIndex));
		return updateInnerNodes(
				new ReplaceTwoPointersOperation(newAddress, secondAddress, separatingKey, indexDelta));
	}

	/**
	 * Applies the given operation to all inner nodes on the path from the leaf to the root, starting from the bottom.
	 * 
	 * @return the new address of the root node
	 */
	private long updateInnerNodes(IInnerNodeChangeOperation nextOperation) throws StorageException {
		for (int nodeIndex = keyIndexes.size() - 2; nodeIndex >= 0; nodeIndex--) {
			TsdbInnerNode currentNode = (TsdbInnerNode) nodes.get(nodeIndex);
			int currentIndex = keyIndexes.get(nodeIndex);
			// getInnerNodeSize depends only on the keys, so swapping one pointer cannot change the
			// node's size and no split or merge check is needed on this path.
			if (nextOperation instanceof SinglePointerUpdateOperation) {
				// No fancy stuff going on here, just clone the old inner node and replace one pointer to child
				long newChildAddress = ((SinglePointerUpdateOperation) nextOperation).newChildPointer;
				((SinglePointerUpdateOperation) nextOperation).newChildPointer = blockLayer
						.writeBlock(slice -> currentNode.cloneWithUpdatedChildLink(slice, currentIndex,
								newChildAddress, tableId));
				continue;
			}
			// We need to perform more elaborate operations on this node, so we need to keep it in memory
			List<ByteArraySlice> keys = currentNode.getAllKeys();
			List<Long> childPointers = currentNode.getAllChildPointers();
			nextOperation.apply(currentIndex, keys, childPointers);

			int size = TsdbInnerNode.getInnerNodeSize(keys);
			if (size > 4096) {
				// needs a split itself
				nextOperation = handleOverfullInnerNode(keys, childPointers);
			} else {
				if (size < 2048) {
					// The root is exempt from the minimum size. A non-root inner node below 2048
					// bytes is not written here; the merge or balance writes it, and its parent
					// applies the returned operation in the next iteration.
					if (nodeIndex > 0) {
						nextOperation = handleUnderfullInnerNode(keys, childPointers, size, nodeIndex - 1);
						continue;
					} else if (keys.isEmpty()) {
						// If the inner node happens to be the new root of the tree (according to the parent level) and
						// has only one child link, then skip creating this node and apply the updating upon the entry
						// within that pointer.
						nextOperation = new SinglePointerUpdateOperation(childPointers.get(0));
						// nodeIndex is 0 here, so the loop ends and createNewLevelIfNeeded returns
						// this only child as the new root, dropping one level.
						continue;
					}
				}
				long address = createInnerNode(keys, childPointers);
				nextOperation = new SinglePointerUpdateOperation(address);
			}
		}

		// the root may have been split, which requires a new level
		return createNewLevelIfNeeded(nextOperation);
	}

	/** Create an inner node with the given parameters. */
	private long createInnerNode(List<ByteArraySlice> keys, List<Long> childPointers) throws StorageException {
		return blockLayer.writeBlock(slice -> TsdbInnerNode.createInnerNode(slice, tableId, keys, childPointers));
	}

	/** Handle an overfull node through splitting it. */
	private IInnerNodeChangeOperation handleOverfullInnerNode(List<ByteArraySlice> keys, List<Long> childPointers)
			throws StorageException {
		int splitIndex = determineInnerNodeSplitIndex(keys);
		// The key at splitIndex moves up as separator and is kept in neither half, preserving n
		// keys to n+1 pointers. Example with 5 keys and split 2: left keys k0,k1 with p0..p2,
		// separator k2, right keys k3,k4 with p3..p5.
		long newAddress = createInnerNode(keys.subList(0, splitIndex), childPointers.subList(0, splitIndex + 1));
		long secondAddress = createInnerNode(keys.subList(splitIndex + 1, keys.size()),
				childPointers.subList(splitIndex + 1, childPointers.size()));
		ByteArraySlice separatingKey = keys.get(splitIndex);
		return new SplitPointerOperation(newAddress, secondAddress, separatingKey);
	}

	/** Handles an underfull inner node through merging/balancing or by trying to push it to its parent. */
	private IInnerNodeChangeOperation handleUnderfullInnerNode(List<ByteArraySlice> keys, List<Long> childPointers,
			int predictedSize, int parentIndex) throws StorageException {
		// Needed to access sibling inner nodes and get the separating key from the parent

		TsdbInnerNode parentNode = (TsdbInnerNode) nodes.get(parentIndex);
		int parentKeyIndex = keyIndexes.get(parentIndex);

		// find sibling and the separating key from the parent
		ByteArraySlice leftNeighbor = null;
		long leftNeighborPointer = 0;
		if (parentKeyIndex > 0) {
			// there is a child to the left that might be merged
			leftNeighborPointer = blockLayer.resolveBlockAddress(parentNode.getChildPointer(parentKeyIndex - 1));
			leftNeighbor = blockLayer.accessBlock(leftNeighborPointer);
			blockAddresses.add(leftNeighborPointer);
		}
		ByteArraySlice rightNeighbor = null;
		long rightNeighborPointer = 0;
		if (parentKeyIndex < parentNode.getKeyCount()) {
			// there is a child to the right that might be merged
			rightNeighborPointer = blockLayer.resolveBlockAddress(parentNode.getChildPointer(parentKeyIndex + 1));
			rightNeighbor = blockLayer.accessBlock(rightNeighborPointer);
			blockAddresses.add(rightNeighborPointer);
		}
		if (leftNeighbor == null && rightNeighbor == null) {
			throw new AssertionError("Should not happen as we expect at least two child nodes for a parent.");
		}

		// Try to merge with left neighbor if possible. Starting approach: maybe neighbor gets so full that a split is
		// needed.
		if (leftNeighbor != null && (leftNeighbor.getLength() + predictedSize) <= 4096) {

			// Merging inner nodes pulls the parent's separator down between both key lists while
			// the pointer lists just concatenate, so l+1+r keys match (l+1)+(r+1) pointers.
			TsdbInnerNode leftNode = (TsdbInnerNode) TsdbNodeBase.wrap(leftNeighbor);
			List<ByteArraySlice> mergedKeys = CollectionUtils.unionList(leftNode.getAllKeys(),
					Collections.singletonList(parentNode.getKey(parentKeyIndex - 1)), keys);
			List<Long> mergedPointers = CollectionUtils.unionList(leftNode.getAllChildPointers(), childPointers);
			// The earlier estimate leaves out the pulled-down separator, so the exact size is
			// checked again; on failure the code falls through to the right neighbor or to
			// balancing.
			if (TsdbInnerNode.getInnerNodeSize(mergedKeys) <= 4096) {
				// don't mess with stuff that is already full -> this check should really only fail if we balance and
				// end up close to minimum size
				long mergedNodeAddress = createInnerNode(mergedKeys, mergedPointers);
				invalidateIfTableMatches(leftNode, leftNeighborPointer);
				return new MergeTwoPointersUpdateOperation(mergedNodeAddress, -1);
			}
		}

		// Try to merge with right neighbor if possible. Starting approach: maybe neighbor gets so full that a split is
		// needed.
		if (rightNeighbor != null
				&& (rightNeighbor.getLength() + predictedSize) <= 4096) {

			TsdbInnerNode rightNode = (TsdbInnerNode) TsdbNodeBase.wrap(rightNeighbor);
			List<ByteArraySlice> mergedKeys = CollectionUtils.unionList(keys,
					Collections.singletonList(parentNode.getKey(parentKeyIndex)), rightNode.getAllKeys());
			List<Long> mergedPointers = CollectionUtils.unionList(childPointers, rightNode.getAllChildPointers());
			if (TsdbInnerNode.getInnerNodeSize(mergedKeys) <= 4096) {
				// don't mess with stuff that is already full -> this check should really only fail if we balance and
				// end up close to minimum size
				long mergedNodeAddress = createInnerNode(mergedKeys, mergedPointers);
				invalidateIfTableMatches(rightNode, rightNeighborPointer);
				return new MergeTwoPointersUpdateOperation(mergedNodeAddress, 0);
			}
		}

		// merge not possible, balance with smallest neighbor
		int indexDelta = 0;
		List<ByteArraySlice> mergedKeys;
		List<Long> mergedPointers;
		if (rightNeighbor != null && (leftNeighbor == null || leftNeighbor.getLength() < rightNeighbor.getLength())) {
			// balance with right neighbor
			TsdbInnerNode rightNode = (TsdbInnerNode) TsdbNodeBase.wrap(rightNeighbor);
			mergedKeys = CollectionUtils.unionList(keys, Collections.singletonList(parentNode.getKey(parentKeyIndex)),
					rightNode.getAllKeys());
			mergedPointers = CollectionUtils.unionList(childPointers, rightNode.getAllChildPointers());
			invalidateIfTableMatches(rightNode, rightNeighborPointer);
		} else {
			// balance with left neighbor
			indexDelta = -1;
			TsdbInnerNode leftNode = (TsdbInnerNode) TsdbNodeBase.wrap(leftNeighbor);
			mergedKeys = CollectionUtils.unionList(leftNode.getAllKeys(),
					Collections.singletonList(parentNode.getKey(parentKeyIndex - 1)), keys);
			mergedPointers = CollectionUtils.unionList(leftNode.getAllChildPointers(), childPointers);
			invalidateIfTableMatches(leftNode, leftNeighborPointer);
		}

		// Depending on sibling's size, we might end up slightly below minimum size, which should be fine as the entries
		// are only added anyway. Also, we could run into the scenario that we try to balance sibling that is actually
		// underfull as well as this will push an entry to the parent that is immediately merged again. This could be
		// circumvented by doing recursive KV-style balancing upwards, but currently, there is no way of catering for
		// that.
		int splitIndex = determineInnerNodeSplitIndex(mergedKeys);
		long newAddress = createInnerNode(mergedKeys.subList(0, splitIndex), mergedPointers.subList(0, splitIndex + 1));
		long secondAddress = createInnerNode(mergedKeys.subList(splitIndex + 1, mergedKeys.size()),
				mergedPointers.subList(splitIndex + 1, mergedPointers.size()));
		ByteArraySlice separatingKey = mergedKeys.get(splitIndex);

		return new ReplaceTwoPointersOperation(newAddress, secondAddress, separatingKey, indexDelta);
	}

	/**
	 * Creates a new level of the tree if needed.
	 * 
	 * @return new root pointer
	 */
	private long createNewLevelIfNeeded(IInnerNodeChangeOperation nextOperation) throws StorageException {
		// Apart from a single pointer, only a split can arrive here: merge and balance operations
		// are created for non-root nodes and are always applied by their parent inside the loop.
		if (nextOperation instanceof SinglePointerUpdateOperation) {
			return ((SinglePointerUpdateOperation) nextOperation).newChildPointer;
		}
		// tree root split -> create a new node on a new level of the tree
		List<ByteArraySlice> keys = new ArrayList<>();
		List<Long> childPointers = new ArrayList<>();
		// Placeholder that the split overwrites: applying it at index 0 yields keys [separator]
		// and pointers [first, second].
		childPointers.add(0L);
		nextOperation.apply(0, keys, childPointers);
		return createInnerNode(keys, childPointers);
	}

	/**
	 * Invalidate all blocks
	 * 
	 * @param rootBlockAddresses
	 *            top list of addresses for the given snapshots which must be available in the block layer
	 * @param storeIds
	 *            Any further block to be invalidated must have a store ID matching one of the IDs in this set
	 */
	public static void invalidateAllBlocks(Set<Long> rootBlockAddresses, Set<Long> storeIds,
			IBlockAccessLayer blockLayer) throws StorageException {
		Set<Long> blocksToInvalidate = new HashSet<Long>();
		Stack<Long> blocksToProcess = new Stack<Long>();
		// Root addresses go through resolveBlockAddress just like child pointers before being
		// accessed.
		rootBlockAddresses.forEach(address -> blocksToProcess.add(blockLayer.resolveBlockAddress(address)));
		while (!blocksToProcess.isEmpty()) {
			long nextAddress = blocksToProcess.pop();
			ByteArraySlice block = blockLayer.accessBlock(nextAddress);
			// Blocks of other stores are neither invalidated nor descended into. The finally
			// releases every accessed block, also on both continue paths.
			try {
				TsdbNodeBase node = TsdbNodeBase.wrap(block);
				if (!storeIds.contains(node.getStoreId())) {
					continue;
				}
				// Snapshots share subtrees, so a block already seen is skipped together with all
				// its children.
				if (!blocksToInvalidate.add(nextAddress)) {
					// if a block with the same address was already processed, skip (speedup)
					continue;
				}
				if (node instanceof TsdbInnerNode) {
					// add all children to work list
					((TsdbInnerNode) node).getAllChildPointers().forEach(
							address -> blocksToProcess.add(blockLayer.resolveBlockAddress(address)));
				}
			} finally {
				blockLayer.releaseBlock(nextAddress);
			}
		}
		blockLayer.invalidateBlocks(blocksToInvalidate);
	}

	/**
	 * Determine best index to split a leaf node. The main purpose of this function is to balance the resulting nodes'
	 * size. Thus, the index greedily is determined by comparing size(0,index) with size(index, length).
	 */
	private static int determineLeafNodeSplitIndex(PairList<ByteArraySlice, ByteArraySlice> keysValues) {
		int netSize = 0;
		for (int i = 0; i < keysValues.size(); i++) {
			netSize += keysValues.getFirst(i).getLength();
			netSize += keysValues.getSecond(i).getLength();
		}
		// Greedy: entries move left while that brings the left total nearer half of the raw key
		// and value bytes. Example: four entries of 100 bytes, half is 200; split 1 reaches 200,
		// split 2 would reach 300, so 2 is returned. Needs at least one entry; the result is at
		// least 1 and, for two or more entries, at most size-1.
		int accumulatedSize = keysValues.getFirst(0).getLength() + keysValues.getSecond(0).getLength();
		int bestSplit;
		for (bestSplit = 1; bestSplit < keysValues.size() - 1; bestSplit++) {
			int newAccumulatedSize = accumulatedSize + keysValues.getFirst(bestSplit).getLength()
					+ keysValues.getSecond(bestSplit).getLength();
			if (Math.abs(newAccumulatedSize - (netSize / 2)) > Math.abs(accumulatedSize - (netSize / 2))) {
				break;
			}
			accumulatedSize = newAccumulatedSize;
		}
		return bestSplit;
	}

	/**
	 * Determine best index to split a inner node. The main purpose of this function is to balance the resulting nodes'
	 * size. Thus, the index greedily is determined by comparing size(0,index) with size(index, length).
	 */
	private static int determineInnerNodeSplitIndex(List<ByteArraySlice> keys) {
		int netSize = 0;
		for (ByteArraySlice key : keys) {
			// each child pointer is a long = 8 bytes.
			netSize += key.getLength() + 8;
		}
		// Each key counts its length plus 8 bytes for one pointer. The result lies between 1 and
		// size-1, and the key at the result becomes the separator.
		int accumulatedSize = keys.get(0).getLength() + 8;
		int bestSplit;
		for (bestSplit = 1; bestSplit < keys.size() - 1; bestSplit++) {
			int newAccumulatedSize = accumulatedSize + keys.get(bestSplit).getLength() + 8;
			if (Math.abs(newAccumulatedSize - (netSize / 2)) > Math.abs(accumulatedSize - (netSize / 2))) {
				break;
			}
			accumulatedSize = newAccumulatedSize;
		}
		return bestSplit;
	}

	/**
	 * Determine the shortest key separating both given keys (for a split). The result is the smallest string k where
	 * {@code key1 < k <= key2}.
	 */
	private static ByteArraySlice determineShortestSeparatingKey(ByteArraySlice key1, ByteArraySlice key2) {
		int commonPrefixLength = ByteArraySlice.getCommonPrefixLength(key1, key2);
		// Keys in a leaf are distinct and sorted, so key1 < key2 and the common prefix is shorter
		// than key2, which keeps this subSlice in range. Example: "apple" and "apricot" share "ap"
		// (length 2), giving "apr", and "apple" < "apr" <= "apricot".
		return key2.subSlice(0, commonPrefixLength + 1);
	}

	/** Interface of an inner node operation. */
	private interface IInnerNodeChangeOperation {
		public void apply(int currentIndex, List<ByteArraySlice> keys, List<Long> childPointers);
	}

	/**
	 * Operation for updating a single child pointer.
	 */
	private static class SinglePointerUpdateOperation implements IInnerNodeChangeOperation {

		private long newChildPointer;

		public SinglePointerUpdateOperation(long newChildPointer) {
			this.newChildPointer = newChildPointer;
		}

		@Override
		public void apply(int currentIndex, List<ByteArraySlice> keys, List<Long> childPointers) {
			childPointers.set(currentIndex, newChildPointer);
		}

	}

	/**
	 * Operation for merging two child nodes. This is accomplished by deleting one pointer and the corresponding key.
	 */
	private static class MergeTwoPointersUpdateOperation implements IInnerNodeChangeOperation {

		private final long newChildPointer;
		private final int indexDelta;

		public MergeTwoPointersUpdateOperation(long newChildPointer, int indexDelta) {
			this.newChildPointer = newChildPointer;
			this.indexDelta = indexDelta;
		}

		@Override
		public void apply(int currentIndex, List<ByteArraySlice> keys, List<Long> childPointers) {
			// Worked for indexDelta -1, current child 1, keys [k0,k1], pointers [p0,p1,p2]: k0 is
			// removed, p0 becomes the merged node and p1 is dropped, giving [k1] and [merged,p2].
			// With indexDelta 0 the separator towards the right neighbor and that neighbor's
			// pointer go instead.
			keys.remove(currentIndex + indexDelta);
			childPointers.set(currentIndex + indexDelta, newChildPointer);
			childPointers.remove(currentIndex + indexDelta + 1);
		}

	}

	/**
	 * Operation for splitting a single child pointer into two pointers with a separating key.
	 */
	private static class SplitPointerOperation implements IInnerNodeChangeOperation {

		private final long firstNewChildPointer;
		private final long secondNewChildPointer;
		private final ByteArraySlice separatingKey;

		public SplitPointerOperation(long firstNewChildPointer, long secondNewChildPointer,
				ByteArraySlice separatingKey) {
			this.firstNewChildPointer = firstNewChildPointer;
			this.secondNewChildPointer = secondNewChildPointer;
			this.separatingKey = separatingKey;
		}

		@Override
		public void apply(int currentIndex, List<ByteArraySlice> keys, List<Long> childPointers) {
			// Adds one key and one pointer; the first half takes the old child's slot at
			// currentIndex and the second half follows it.
			keys.add(currentIndex, separatingKey);
			childPointers.set(currentIndex, firstNewChildPointer);
			childPointers.add(currentIndex + 1, secondNewChildPointer);
		}
	}

	/**
	 * Operation for balancing a single child to replace the two given pointers. This replaces two pointers with two
	 * pointers with a right neighbor or a left neighbor depending on indexDelta (0 or -1)
	 */
	private static class ReplaceTwoPointersOperation implements IInnerNodeChangeOperation {

		private final long firstNewChildPointer;
		private final long secondNewChildPointer;
		private final ByteArraySlice separatingKey;
		private final int indexDelta;

		public ReplaceTwoPointersOperation(long firstNewChildPointer, long secondNewChildPointer,
				ByteArraySlice separatingKey, int indexDelta) {
			this.firstNewChildPointer = firstNewChildPointer;
			this.secondNewChildPointer = secondNewChildPointer;
			this.separatingKey = separatingKey;
			this.indexDelta = indexDelta;
		}

		@Override
		public void apply(int currentIndex, List<ByteArraySlice> keys, List<Long> childPointers) {
			// Key and pointer counts stay the same; only the separator between the two rebalanced
			// children and both their pointers change. indexDelta -1 addresses the pair (left
			// neighbor, current), 0 the pair (current, right neighbor).
			keys.set(currentIndex + indexDelta, separatingKey);
			childPointers.set(currentIndex + indexDelta, firstNewChildPointer);
			childPointers.set(currentIndex + 1 + indexDelta, secondNewChildPointer);
		}

	}

}
