package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockAccessLayer;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockHandle;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.engine.persistence.store.tsdb.node.BTree.IKeyValueRemovalListener;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A wrapper for {@link BlockInnerNode}. For documentation of general class
 * design, see {@link BTreeNodeBase}.
 */
class BTreeInnerNode extends BTreeNodeBase<BlockInnerNode> {

	/** Array of all child nodes. */
	private final BTreeNodeBase<?>[] children;

	/**
	 * List of all results of the child persist operations. This is <code>null</code>,
	 * when there are never children persisted.
	 */
	private List<PairList<Long, CompositeKey>> persistResults;

	/**
	 * Contains the number of changes that took place to children nodes. This includes
	 * insertion of new children and removal of existing children. In particular it
	 * is <code>1</code>, if a single child does a copy on write.
	 */
	private int persistChangeCount;

	/** Preceding sibling that is merged into this node. */
	private BTreeInnerNode mergePredecessor;

	/**
	 * Separation key of merge, which was on the parent level originally separating
	 * the two child nodes and is moved to lower level now.
	 */
	private CompositeKey mergeSeparationKey;

	/**
	 * see {@link BTreeNodeBase#BTreeNodeBase(BlockNodeBase, IBlockHandle, BTree)}.
	 */
	BTreeInnerNode(BlockInnerNode blockNode, IBlockHandle blockHandle, BTree tree) {
		super(blockNode, blockHandle, tree);
		// An inner node with n keys has n + 1 children. Entries stay null until loaded on demand.
		children = new BTreeNodeBase[blockNode.keyCount + 1];
	}

	/** See {@link BTreeNodeBase#getValue(CompositeKey)}. */
	@Override
	public ByteArraySlice getValue(CompositeKey key) throws StorageException {
		return children[determineChildIndexAndLoadChild(key)].getValue(key);
	}

	/** See {@link BTreeNodeBase#insertOrderedValues}. */
	@Override
	public void insertOrderedValues(PairList<CompositeKey, ByteArraySlice> keysValues,
			int inclusiveStartIndex, int exclusiveEndIndex,
			IKeyValueRemovalListener replacedKeyValueListener) throws StorageException {
		applyListOperationToChildren(BTreeNodeBase::insertOrderedValues, keysValues,
				keysValues::getFirst, inclusiveStartIndex, exclusiveEndIndex,
				replacedKeyValueListener);
	}

	/** see {@link BTreeNodeBase#removeOrderedKeys(List, int, int, BTree.IKeyValueRemovalListener)}. */
	@Override
	public void removeOrderedKeys(List<CompositeKey> sortedKeysValues,
			int inclusiveStartIndex, int exclusiveEndIndex,
			IKeyValueRemovalListener removedKeyValueListener) throws StorageException {
		applyListOperationToChildren(BTreeNodeBase::removeOrderedKeys, sortedKeysValues,
				sortedKeysValues::get, inclusiveStartIndex, exclusiveEndIndex,
				removedKeyValueListener);
	}

	/**
	 * A helper method used by {@link #insertOrderedValues}, etc., which propagates
	 * the corresponding node operations down the tree recursively to the children.
	 */
	private <T> void applyListOperationToChildren(IBTreeListOperation<T> operation,
			T sortedList, Function<Integer, CompositeKey> listAccessor,
			int inclusiveStartIndex, int exclusiveEndIndex,
			IKeyValueRemovalListener listener) throws StorageException {
		// Splits the sorted range [start, end) into consecutive runs, one per child. Example with
		// separators [10, 20] and keys [3, 5, 10, 15, 25]: child 0 gets 3 and 5, child 1 gets 10
		// and 15, child 2 gets 25.
		while (inclusiveStartIndex < exclusiveEndIndex) {
			CompositeKey key = listAccessor.apply(inclusiveStartIndex);
			int childIndex = determineChildIndexAndLoadChild(key);
			// The last child has no upper separator, so all remaining keys go to it.
			if (childIndex == children.length - 1) { // last child
				operation.apply(children[childIndex], sortedList, inclusiveStartIndex,
						exclusiveEndIndex, listener);
				return;
			}

			// This separator is the exclusive upper bound of the child. The first key was routed
			// here, so it is smaller, which puts index above start and guarantees the loop
			// advances.
			CompositeKey endKey = blockNode.getKey(childIndex);

			int accessOffset = inclusiveStartIndex;
			// The search covers only the remaining range, so its result is relative to start and
			// shifted back below.
			int index = CompositeKey.findKey(endKey, exclusiveEndIndex - inclusiveStartIndex,
					i -> listAccessor.apply(i + accessOffset));

			if (index >= 0) {
				// the end key itself already belongs to the next child
				index += inclusiveStartIndex;
			} else {
				index = -index - 1 + inclusiveStartIndex;
			}

			operation.apply(children[childIndex], sortedList, inclusiveStartIndex, index,
					listener);
			inclusiveStartIndex = index;
		}
	}

	/** Finds the appropriate child node that matches the given key. */
	int determineChildIndexAndLoadChild(CompositeKey key) throws StorageException {
		// A key equal to separator i belongs to child i + 1, otherwise the insertion point is the
		// child. Example with separators [10, 20]: 5 gives 0, 10 and 15 give 1, 25 gives 2.
		int index = blockNode.findKey(key);
		if (index < 0) {
			index = -index - 1;
		} else {
			index++;
		}
		// only load required child
		ensureIthChildLoaded(index);
		return index;
	}

	/** Loads the i-th child. */
	private void ensureIthChildLoaded(int index) throws StorageException {
		if (children[index] == null) {
			// Child pointers may be indirect and are resolved before loading.
			this.children[index] = tree.loadNode(
					tree.blockLayer.resolveBlockAddress(blockNode.getChildPointer(index)));
		}
	}

	/** see {@link BTreeNodeBase#persist}. */
	@Override
	public PairList<Long, CompositeKey> persist(Set<Long> addressesToInvalidate, boolean force,
			boolean isMetaDataTreeRoot) throws StorageException {

		// Child results are computed once and cached, since a merge successor later reads them
		// through fillChildPointersAndKeys.
		ensureChildrenPersisted(addressesToInvalidate);

		// The null key means no separator follows this pointer.
		if (persistChangeCount == 0 && mergePredecessor == null) {
			// this block was not changed
			return PairList.from(blockHandle.getCurrentAddress(), null);
		}
		// Only blocks owned by this store are invalidated. This also covers a node that returns
		// null below, whose content is rewritten inside its successor.
		if (tree.tableId == blockNode.getStoreId()) {
			// block considered invalidated
			addressesToInvalidate.add(blockHandle.getCurrentAddress());
		}
		// A count of 1 can only come from one loaded child returning one pointer, because a
		// removed child adds 2. The layout is then unchanged and only one link differs.
		if (persistChangeCount == 1 && mergePredecessor == null) {
			return handleSinglePointerUpdate(isMetaDataTreeRoot);
		}
		List<Long> childPointers = new ArrayList<>();
		List<CompositeKey> keys = new ArrayList<>();
		fillChildPointersAndKeys(childPointers, keys);

		// 2048 is half the 4096 limit used in writeInnerNode. A smaller non-forced node returns
		// null, and the parent merges it into the next sibling.
		if (!force && BlockInnerNode.getInnerNodeSize(keys) < 2048) {
			// node is too small, nothing is written and the parent attempts a merge
			return null;
		}

		// we have to write this node and propagate an address and a key to the parent
		return writeInnerNode(childPointers, keys, tree.blockLayer, tree.tableId,
				isMetaDataTreeRoot);
	}

	/**
	 * Accumulates the child pointers and keys of this node and its merge
	 * predecessor, including the key that originally separated the two.
	 */
	private void fillChildPointersAndKeys(List<Long> childPointers, List<CompositeKey> keys) {
		// The predecessor holds the smaller keys and goes first. Its trailing key was dropped, so
		// the old parent separator is inserted between both parts unless the predecessor
		// contributed no pointer.
		if (mergePredecessor != null) {
			mergePredecessor.fillChildPointersAndKeys(childPointers, keys);

			if (keys.size() < childPointers.size()) {
				keys.add(mergeSeparationKey);
			}
		}
		List<Long> originalChildPointers = blockNode.getAllChildPointers();
		List<CompositeKey> originalKeys = blockNode.getAllKeys();
		for (int i = 0; i < children.length; i++) {
			PairList<Long, CompositeKey> result = persistResults.get(i);
			// An untouched child keeps its original pointer and the separator following it.
			if (result == null) {
				childPointers.add(originalChildPointers.get(i));
				if (i < originalKeys.size()) {
					keys.add(originalKeys.get(i));
				}
			} else if (result.size() > 0) {
				childPointers.addAll(result.extractFirstList());
				keys.addAll(result.extractSecondList().subList(0, result.size() - 1));
				if (i < originalKeys.size()) {
					keys.add(originalKeys.get(i));
				}
			}
		}
		// A separator after the last pointer is surplus. Example: pointers [a, b, c] with keys
		// [k0, k1] and c removed give [a, b] with [k0, k1], trimmed to [k0].
		if (keys.size() == childPointers.size() && !keys.isEmpty()) {
			keys.remove(keys.size() - 1);
		}
	}

	/**
	 * Handles update of a single child pointer by writing a clone of this node
	 * with the updated child link.
	 */
	private PairList<Long, CompositeKey> handleSinglePointerUpdate(boolean isMetaDataTreeRoot)
			throws AssertionError, StorageException {
		// find the single changed child
		int index = 0;
		// Unloaded children have null results, so the first non-null one is the single changed
		// child.
		while (persistResults.get(index) == null) {
			index++;
		}
		if (persistResults.get(index).size() != 1) {
			throw new AssertionError(
					"Logical error, as we only had change count 1 but more than one result changes!");
		}
		int finalIndex = index;
		// The clone keeps all keys and replaces only one pointer, so its size is unchanged and no
		// split is needed.
		long newAddress = tree.blockLayer.writeBlock(isMetaDataTreeRoot,
				slice -> blockNode.cloneWithUpdatedChildLink(slice, finalIndex,
						persistResults.get(finalIndex).getFirst(0), tree.tableId));
		return PairList.from(newAddress, null);
	}

	/**
	 * Persists all loaded child nodes once and stores their results. Children
	 * that are too small to be written on their own are merged.
	 */
	private void ensureChildrenPersisted(Set<Long> addressesToInvalidate) throws StorageException {
		if (persistResults != null) {
			return;
		}
		// One entry per child, with null for children never loaded, which keep their original
		// pointer.
		persistResults = new ArrayList<>();
		persistChangeCount = 0;
		for (int i = 0; i < children.length; i++) {
			if (children[i] == null) {
				persistResults.add(null);
			} else {
				PairList<Long, CompositeKey> result = children[i].persist(addressesToInvalidate, false,
						false);

				if (result == null) {
					result = attemptNodeMerge(addressesToInvalidate, i);
				}

				// count changes to decide how this node is written later on
				persistChangeCount += result.size();
				// An empty result, from a removed child or one merged into its successor, adds 2
				// in total. A total of 1 is then impossible, which forces the full rewrite in
				// persist.
				if (result.size() == 0) {
					// a removed child is weighted higher
					persistChangeCount += 2;
				}

				persistResults.add(result);
			}
		}
	}

	/**
	 * Persist the node once again by merging it into its successor node or
	 * persisting it individually.
	 */
	private PairList<Long, CompositeKey> attemptNodeMerge(
			Set<Long> addressesToInvalidate, int index)
			throws StorageException {
		if (index == children.length - 1) { // last child and already determined node is too small
			return children[index].persist(addressesToInvalidate, true, false);
		}
		// The successor is loaded if needed so the loop persists it at index + 1. The ascending
		// order guarantees mergeIn happens before that persist. A successor that is still too
		// small passes the combined content on to the next sibling.
		ensureIthChildLoaded(index + 1);
		children[index + 1].mergeIn(children[index], blockNode.getKey(index));
		// The empty result removes this pointer and its separator from the node.
		return PairList.emptyPairList();
	}

	/**
	 * Writes one or several (copy on write) inner node based on the given list of
	 * children and keys. Potentially splits the node.
	 */
	static PairList<Long, CompositeKey> writeInnerNode(List<Long> childPointers,
			List<CompositeKey> keys, IBlockAccessLayer blockLayer,
			long tableId, boolean isMetaDataTreeRoot) throws StorageException {
		// An empty result tells the parent to drop this subtree.
		if (childPointers.isEmpty()) {
			// reporting that we want to remove the entire subtree
			return PairList.emptyPairList();
		}
		if (BlockInnerNode.getInnerNodeSize(keys) <= 4096) {
			// no need to segment further, writing the inner node
			long newAddress = blockLayer.writeBlock(isMetaDataTreeRoot,
					slice -> BlockInnerNode.createInnerNode(slice, tableId, keys, childPointers));
			return PairList.from(newAddress, null);
		}

		PairList<Long, CompositeKey> result = new PairList<>();
		List<Integer> splitIndexes = calculateBestSplitIndexes(keys);
		int start = 0;
		// A segment ending at split index i takes keys [start, i) and pointers [start, i], and key
		// i moves up as separator. Example with 5 keys split at [2, 5]: keys 0-1 with pointers 0-2
		// and separator key 2, then keys 3-4 with pointers 3-5 and a null separator.
		for (int index : splitIndexes) {
			int localStart = start;
			// Split parts are always written with false, whatever isMetaDataTreeRoot is.
			long address = blockLayer.writeBlock(false, slice -> BlockInnerNode.createInnerNode(slice, tableId,
					keys.subList(localStart, index), childPointers.subList(localStart, index + 1)));
			CompositeKey separationKey = null;
			if (index != keys.size()) {
				separationKey = keys.get(index);
			}
			result.add(address, separationKey);
			start = index + 1;
		}

		return result;
	}

	/**
	 * Calculates the indexes, where a set of nodes can best be split, i.e. without
	 * exceeding the maximal block size limit and without being too small.
	 */
	private static List<Integer> calculateBestSplitIndexes(List<CompositeKey> keys) {
		// Entry i is the total length of the keys before i, e.g. lengths [4, 6, 5, 3] give [0, 4,
		// 10, 15, 18].
		List<Integer> accumulatedSizes = new ArrayList<Integer>();
		accumulatedSizes.add(0);
		for (int i = 0; i < keys.size(); i++) {
			accumulatedSizes.add(accumulatedSizes.get(i) + keys.get(i).getLength());
		}
		List<Integer> splitIndexes = new ArrayList<>();
		calculateBestSplitIndexes(accumulatedSizes, keys, 0, keys.size(), splitIndexes);
		return splitIndexes;
	}

	/** Recursive implementation of
	 * {@link #calculateBestSplitIndexes(List)}. */
	private static void calculateBestSplitIndexes(List<Integer> accumulatedSizes,
			List<CompositeKey> keys, int inclusiveStartIndex, int exclusiveEndIndex,
			List<Integer> splitIndexes) {
		int keyCount = exclusiveEndIndex - inclusiveStartIndex;
		int keyLengthSum = accumulatedSizes.get(exclusiveEndIndex)
				- accumulatedSizes.get(inclusiveStartIndex);
		// The keys are sorted, so the prefix shared by the first and last key is shared by all
		// keys in the range.
		int commonPrefixLength = CompositeKey.getCommonPrefixLength(keys.get(inclusiveStartIndex),
				keys.get(exclusiveEndIndex - 1));
		if (BlockInnerNode.getInnerNodeSize(keyCount, keyLengthSum, commonPrefixLength) <= 4096) {
			// Indexes are added in ascending order because the left half recurses first, which
			// writeInnerNode relies on.
			splitIndexes.add(exclusiveEndIndex);
			return;
		}
		// Picks the key whose preceding length is nearest to half the range. With [0, 4, 10, 15,
		// 18] the target is 9, the insertion point is 2, and 10 is closer than 4, so key 2 is
		// chosen.
		int bestValue = keyLengthSum / 2 + accumulatedSizes.get(inclusiveStartIndex);
		int bestValueIndex = Collections.binarySearch(
				accumulatedSizes.subList(inclusiveStartIndex, exclusiveEndIndex), bestValue);
		if (bestValueIndex >= 0) {
			bestValueIndex += inclusiveStartIndex;
		} else {
			bestValueIndex = -bestValueIndex - 1 + inclusiveStartIndex;
			if (bestValueIndex > inclusiveStartIndex
					&& bestValue - accumulatedSizes.get(bestValueIndex - 1) < accumulatedSizes
							.get(bestValueIndex) - bestValue) {
				bestValueIndex--;
			}
		}
		// The chosen key becomes a parent separator and belongs to neither half.
		calculateBestSplitIndexes(accumulatedSizes, keys, inclusiveStartIndex, bestValueIndex,
				splitIndexes);
		calculateBestSplitIndexes(accumulatedSizes, keys, bestValueIndex + 1, exclusiveEndIndex,
				splitIndexes);
	}

	/** Returns the first child node of this inner node. */
	public BTreeNodeBase<?> getFirstChild() throws StorageException {
		ensureIthChildLoaded(0);
		return children[0];
	}

	/** Returns the last child node of this inner node. */
	public BTreeNodeBase<?> getLastChild() throws StorageException {
		int last = children.length - 1;
		ensureIthChildLoaded(last);
		return children[last];
	}

	/** Access to i-th child node. */
	public BTreeNodeBase<?> getChild(int index) throws StorageException {
		ensureIthChildLoaded(index);
		return children[index];
	}

	/** Returns the size of this inner node, i.e. the number of children nodes. */
	public int getSize() {
		return blockNode.getKeyCount() + 1;
	}

	/** Releases a single child node of this inner node. */
	public void releaseChild(int index) {
		if (children[index] != null) {
			children[index].releaseBlocks();
			// Reset so that a later access reloads the child.
			children[index] = null;
		}
	}

	/** see {@link BTreeNodeBase#releaseBlocks}. */
	@Override
	public void releaseBlocks() {
		for (BTreeNodeBase<?> child : children) {
			if (child != null) {
				child.releaseBlocks();
			}
		}
		super.releaseBlocks();
	}

	/** see {@link BTreeNodeBase#mergeIn(BTreeNodeBase, CompositeKey)}. */
	@Override
	protected void mergeIn(BTreeNodeBase<?> predecessorNode, CompositeKey separatingKey) {
		if (!(predecessorNode instanceof BTreeInnerNode)) {
			throw new AssertionError(
					"Predecessor must be sibling on same level and hence same class!");
		}
		// Only recorded here. The combined block is built when this node persists.
		this.mergePredecessor = (BTreeInnerNode) predecessorNode;
		this.mergeSeparationKey = separatingKey;
	}

	/**
	 * Helper interface, that allows method calls to different versions of
	 * {@link BTreeLeafNode} and {@link BTreeInnerNode} without being able to
	 * distinguish both.
	 */
	private static interface IBTreeListOperation<T> {
		void apply(BTreeNodeBase<?> node, T sortedList, int startIndex, int endIndex,
				IKeyValueRemovalListener listener) throws StorageException;
	}
}
