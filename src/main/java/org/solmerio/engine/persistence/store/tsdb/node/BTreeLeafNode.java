package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.tsdb.block.IBlockHandle;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Node for leaf layer.
 */
/* package */class BTreeLeafNode extends BTreeNodeBase<BlockLeafNode> {

	/**
	 * Temporary storage for the keys and values to support split and merge operation. These are lazily initialized
	 * from the block layer node on the first modification and updated with modifications.
	 */
	private PairList<CompositeKey, ByteArraySlice> keysValues;

	/** Creates new leaf node. */
	/* package */ BTreeLeafNode(BlockLeafNode blockNode, IBlockHandle blockHandle, BTree tree) {
		super(blockNode, blockHandle, tree);
	}

	@Override
	public ByteArraySlice getValue(CompositeKey key) {
		// This reads the persisted block, not keysValues.
		int index = blockNode.findKey(key);
		if (index < 0) {
			return null;
		}

		// We return the return value directly, i.e., the slice provides the only efficient
		// means of interacting with the data and the lifetime of the value is bound to a
		// cached page.
		return blockNode.getValue(index);
	}

	@Override
	public void insertOrderedValues(PairList<CompositeKey, ByteArraySlice> keysValuesToInsert, int inclusiveStartIndex,
			int exclusiveEndIndex, BTree.IKeyValueRemovalListener replacedKeyValueListener) {
		// The block contents are copied on the first modification. From then on all changes go to
		// keysValues.
		ensureKeysValues();
		keysValues = merge(keysValues, keysValuesToInsert, inclusiveStartIndex, exclusiveEndIndex,
				replacedKeyValueListener);
	}

	/** Merges the sorted array keysValues with the part of toInsert given by the index arguments. */
	private static PairList<CompositeKey, ByteArraySlice> merge(PairList<CompositeKey, ByteArraySlice> existing,
			PairList<CompositeKey, ByteArraySlice> toInsert, int inclusiveStartIndex, int exclusiveEndIndex,
			BTree.IKeyValueRemovalListener replacedKeyValueListener) {
		// Both inputs must be sorted by CompositeKey.COMPARATOR. The result is sorted too, and
		// duplicates within toInsert are kept as they are.
		PairList<CompositeKey, ByteArraySlice> result = new PairList<>();

		int existingIndex = 0;
		int insertIndex = inclusiveStartIndex;

		while (existingIndex < existing.size() && insertIndex < exclusiveEndIndex) {
			CompositeKey existingKey = existing.getFirst(existingIndex);
			CompositeKey insertKey = toInsert.getFirst(insertIndex);
			int compare = CompositeKey.COMPARATOR.compare(existingKey, insertKey);
			// On an equal key the new value wins. The listener hears of the old value only when
			// the bytes differ, so rewriting the same value is not reported.
			if (compare == 0) {
				if (ByteArraySlice.COMPARATOR.compare(existing.getSecond(existingIndex),
						toInsert.getSecond(insertIndex)) != 0) {
					replacedKeyValueListener.reportRemovedValue(existingKey, existing.getSecond(existingIndex));
				}
				result.add(insertKey, toInsert.getSecond(insertIndex));
				existingIndex++;
				insertIndex++;
			} else if (compare < 0) {
				result.add(existingKey, existing.getSecond(existingIndex));
				existingIndex++;
			} else {
				result.add(insertKey, toInsert.getSecond(insertIndex));
				insertIndex++;
			}
		}
		// At most one of the two inputs has entries left here.
		appendMergeRemainder(existing, toInsert, exclusiveEndIndex, result, existingIndex, insertIndex);

		return result;
	}

	/** Appends remaining elements from the lists to be merged. */
	private static void appendMergeRemainder(PairList<CompositeKey, ByteArraySlice> existing,
			PairList<CompositeKey, ByteArraySlice> toInsert, int exclusiveEndIndex,
			PairList<CompositeKey, ByteArraySlice> result, int existingIndex, int insertIndex) {
		while (existingIndex < existing.size()) {
			result.add(existing.getFirst(existingIndex), existing.getSecond(existingIndex));
			existingIndex++;
		}
		while (insertIndex < exclusiveEndIndex) {
			result.add(toInsert.getFirst(insertIndex), toInsert.getSecond(insertIndex));
			insertIndex++;
		}
	}

	@Override
	public void removeOrderedKeys(List<CompositeKey> keysToRemove, int inclusiveStartIndex, int exclusiveEndIndex,
			BTree.IKeyValueRemovalListener removedKeyValueListener) {
		ensureKeysValues();
		keysValues = removeByMerging(keysValues, keysToRemove, inclusiveStartIndex, exclusiveEndIndex,
				removedKeyValueListener);
	}

	private void ensureKeysValues() {
		if (keysValues == null) {
			keysValues = blockNode.getAllKeysValues();
		}
	}

	private static PairList<CompositeKey, ByteArraySlice> removeByMerging(PairList<CompositeKey, ByteArraySlice> existing,
			List<CompositeKey> removeKeys, int inclusiveStartIndex, int exclusiveEndIndex,
			BTree.IKeyValueRemovalListener removedKeyValueListener) {
		PairList<CompositeKey, ByteArraySlice> result = new PairList<>();

		int existingIndex = 0;
		int indexInRemove = inclusiveStartIndex;

		// Keys to remove that are absent from the node are skipped. Only keys actually present
		// reach the listener.
		while (existingIndex < existing.size() && indexInRemove < exclusiveEndIndex) {
			CompositeKey existingKey = existing.getFirst(existingIndex);
			CompositeKey removeKey = removeKeys.get(indexInRemove);
			int compare = CompositeKey.COMPARATOR.compare(existingKey, removeKey);
			if (compare == 0) {
				removedKeyValueListener.reportRemovedValue(existingKey, existing.getSecond(existingIndex));
				existingIndex++;
				indexInRemove++;
			} else if (compare < 0) {
				result.add(existingKey, existing.getSecond(existingIndex));
				existingIndex++;
			} else {
				// The key to remove is smaller than every remaining existing key, so it is not in
				// this node.
				indexInRemove++;
			}
		}
		// Remove keys left over at this point match nothing and are ignored.
		while (existingIndex < existing.size()) {
			result.add(existing.getFirst(existingIndex), existing.getSecond(existingIndex));
			existingIndex++;
		}

		return result;
	}

	@Override
	public PairList<Long, CompositeKey> persist(Set<Long> addressesToInvalidate, boolean force,
			boolean isMetaDataTreeRoot) throws StorageException {
		// keysValues stays null until the first modification. An unmodified node keeps its
		// address, has no separator, and is never invalidated.
		if (keysValues == null) {
			return PairList.from(blockHandle.getCurrentAddress(), null);
		} else if (tree.tableId == blockNode.getStoreId()) {
			// only invalidate the node to be replaced if it belongs to the store of this tree
			addressesToInvalidate.add(blockHandle.getCurrentAddress());
		}

		// An empty list tells the parent to drop this child. The old address was already queued
		// for invalidation above.
		if (keysValues.isEmpty()) {
			return PairList.emptyPairList();
		}

		// Unless forced, a node whose serialized size is under 2048 bytes stays in memory
		// unwritten. That is signalled by null.
		if (!force && BlockLeafNode.getLeafNodeSize(keysValues) < 2048) {
			return null;
		}

		PairList<Long, CompositeKey> result = new PairList<>();

		List<Integer> splitIndexes = calculateBestSplitIndexes();
		// A node written as several blocks cannot be the meta data tree root.
		if (splitIndexes.size() > 1) {
			isMetaDataTreeRoot = false;
		}
		int start = 0;
		for (int i : splitIndexes) {
			final int index = i;
			// These are effectively final copies for the lambda.
			final int localStart = start;
			long address = tree.blockLayer.writeBlock(isMetaDataTreeRoot,
					slice -> BlockLeafNode.createLeafNode(slice, tree.tableId, keysValues, localStart, index));
			CompositeKey separationKey = null;
			// The last part always ends at keysValues.size(), so it gets no separator, matching
			// the persist contract.
			if (index != keysValues.size()) {
				// The separation key is only needed for non-final nodes
				separationKey = determineShortestSeparatingKey(keysValues.getFirst(index - 1),
						keysValues.getFirst(index));
			}
			result.add(address, separationKey);
			start = index;
		}
		return result;
	}

	/**
	 * Determines split indexes which split the node into parts whose serialized size is at most 4096 bytes each.
	 */
	private List<Integer> calculateBestSplitIndexes() {
		// accumulatedSizes[i] is the key+value length sum of the first i entries, with n+1
		// elements. Example: lengths 10, 20, 30 give [0, 10, 30, 60].
		List<Integer> accumulatedSizes = new ArrayList<>();
		accumulatedSizes.add(0);
		for (int i = 0; i < keysValues.size(); ++i) {
			accumulatedSizes.add(
					accumulatedSizes.get(i) + keysValues.getFirst(i).getLength() + keysValues.getSecond(i).getLength());
		}

		List<Integer> splitIndexes = new ArrayList<>();
		calculateBestSplitIndexes(accumulatedSizes, 0, keysValues.size(), splitIndexes);
		return splitIndexes;
	}

	/**
	 * Determines split indexes which split the given range of the node into parts whose serialized size is at most
	 * 4096 bytes each, halving the range recursively.
	 * 
	 * @param splitIndexes
	 *            receives the calculated split points in increasing order.
	 */
	private void calculateBestSplitIndexes(List<Integer> accumulatedSizes, int inclusiveStartIndex,
			int exclusiveEndIndex, List<Integer> splitIndexes) {
		int keyCount = exclusiveEndIndex - inclusiveStartIndex;
		int keyValueLengthSum = accumulatedSizes.get(exclusiveEndIndex) - accumulatedSizes.get(inclusiveStartIndex);
		int commonPrefixLength = CompositeKey.getCommonPrefixLength(keysValues.getFirst(inclusiveStartIndex),
				keysValues.getFirst(exclusiveEndIndex - 1));
		if (BlockLeafNode.getLeafNodeSize(keyCount, keyValueLengthSum, commonPrefixLength) <= 4096) {
			splitIndexes.add(exclusiveEndIndex);
		} else {
			// This is the midpoint of the range's byte sum. With the sums above and range [0,3),
			// bestValue is 30, found at index 2, so the split is [0,2) and [2,3).
			int bestValue = keyValueLengthSum / 2 + accumulatedSizes.get(inclusiveStartIndex);
			int bestValueIndex = Collections.binarySearch(
					accumulatedSizes.subList(inclusiveStartIndex, exclusiveEndIndex), bestValue);
			if (bestValueIndex >= 0) {
				bestValueIndex += inclusiveStartIndex;
			} else {
				bestValueIndex = -bestValueIndex - 1 + inclusiveStartIndex;
				if (bestValueIndex > inclusiveStartIndex) {
					// On a miss, the split index becomes whichever neighbor is nearer to the
					// midpoint.
					if (bestValue - accumulatedSizes.get(bestValueIndex - 1) < accumulatedSizes.get(bestValueIndex)
							- bestValue) {
						// lower index has key nearer to half of size
						bestValueIndex--;
					}
				}
			}

			calculateBestSplitIndexes(accumulatedSizes, inclusiveStartIndex, bestValueIndex, splitIndexes);
			calculateBestSplitIndexes(accumulatedSizes, bestValueIndex, exclusiveEndIndex, splitIndexes);
		}
	}

	/** Determines the shortest separating key for key1 and key2, with key1 coming before key2. */
	private static CompositeKey determineShortestSeparatingKey(CompositeKey key1, CompositeKey key2) {
		// The separator is key2 cut one byte past the common prefix. Example: a common prefix of 2
		// gives the first 3 bytes of key2. This keeps parent keys short.
		int commonPrefixLength = CompositeKey.getCommonPrefixLength(key1, key2);
		return key2.getKeyPrefix(commonPrefixLength + 1);
	}

	/**
	 * Returns the number of keys of this leaf node.
	 */
	public int getSize() {
		// This counts the persisted block, not pending keysValues.
		return blockNode.getKeyCount();
	}

	public CompositeKey getKey(int index) {
		return blockNode.getKey(index);
	}

	public ByteArraySlice getValue(int index) {
		return blockNode.getValue(index);
	}

	/** Returns the index for key that would insert it to its right place. If key is contained, its index is returned. */
	public int getInsertionPointForKey(CompositeKey key) {
		int index = blockNode.findKey(key);
		if (index >= 0) {
			// existing key, return exact insertion point
			return index;
		} else {
			// no key, compute insertion point per descriptor of Arrays.binarySearch
			return -index - 1;
		}
	}

	@Override
	protected void mergeIn(BTreeNodeBase<?> predecessorNode, CompositeKey separatingKey) {
		if (!(predecessorNode instanceof BTreeLeafNode)) {
			throw new AssertionError("Predecessor must be sibling on same level and hence same class!");
		}

		// The predecessor's entries go first, so all its keys must sort before this node's. Leaves
		// do not use separatingKey.
		ensureKeysValues();
		PairList<CompositeKey, ByteArraySlice> mergedKeysValues = new PairList<>();
		mergedKeysValues.addAll(((BTreeLeafNode) predecessorNode).keysValues);
		mergedKeysValues.addAll(this.keysValues);
		keysValues = mergedKeysValues;
	}

}
