package org.solmerio.engine.persistence.store.tsdb.node;

import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Block node for leaf layer.
 */
public class BlockLeafNode extends BlockNodeBase {

	/** Constructor. */
	/* package */ BlockLeafNode(ByteArraySlice slice, int keyCount) {
		super(slice, keyCount);
	}

	@Override
	public boolean isInnerNode() {
		return false;
	}

	/**
	 * Returns the index where the key prefixes of this leaf node start. Leaf nodes store two end offsets per key, one
	 * for the key and one for the value.
	 */
	@Override
	protected int getKeyPrefixOffset() {
		// Key end offsets come first, then value end offsets, each 2 bytes per entry.
		return super.getKeyPrefixOffset() + /* space for two end offsets */2 * getKeyCount();
	}

	/** Returns the value of the given index. */
	public ByteArraySlice getValue(int index) {
		if (index < 0 || index >= keyCount) {
			throw new IndexOutOfBoundsException(
					"Can not access index " + index + " of node with " + keyCount + " keys/values!");
		}

		// compute end offset address
		int valueLengthsStartOffset = 10 + keyCount * 2;
		// get end offset of previous value and end offset of current element, to compute value length
		int start;
		if (index == 0) {
			// special case: end offset of previous element is at the end of the end offsets list
			int lastKeyEndIndex = valueLengthsStartOffset - 2;
			// Values follow all keys, so value 0 starts where the last key ends.
			start = slice.get2ByteInt(lastKeyEndIndex);
		} else {
			start = slice.get2ByteInt(valueLengthsStartOffset + 2 * (index - 1));
		}

		// end offset of the value
		int end = slice.get2ByteInt(valueLengthsStartOffset + 2 * index);

		// Return sub slice backed by corresponding page.
		return slice.subSlice(start, end - start);
	}

	/** Returns all keys and values of this node. */
	public PairList<CompositeKey, ByteArraySlice> getAllKeysValues() {
		// The values are subSlices of the page. They are valid only while the block stays cached.
		PairList<CompositeKey, ByteArraySlice> result = new PairList<>(keyCount);
		for (int i = 0; i < keyCount; ++i) {
			result.add(getKey(i), getValue(i));
		}
		return result;
	}

	/** Writes an empty leaf node to the given slice and returns its length. */
	public static int createEmptyLeafNode(ByteArraySlice targetSlice, long storeId) {
		setHeaderFields(targetSlice, false, 0, 0, storeId);
		// An empty leaf is only the 10-byte header.
		return 10;
	}

	/**
	 * Writes a node header, keys and values to a {@link ByteArraySlice}. In contrast to inner nodes, value data is
	 * stored as well.
	 * 
	 * @param targetSlice
	 *            the slice which acts as storage for this node
	 * @param storeId
	 *            The id of the current store in which this node will be written to disk. This may be different from the
	 *            store Id this node belongs to.
	 * @param keysValues
	 *            a list of keys and values in sorted order to be written.
	 * @param keysValuesStartIndex
	 *            receives the index in the list above at which to start writing.
	 * @param keysValuesEndIndex
	 *            receives the index in the list above at which to end writing. This index is NOT written.
	 * @return the actual length of this node.
	 */
	public static int createLeafNode(ByteArraySlice targetSlice, long storeId,
			PairList<CompositeKey, ByteArraySlice> keysValues, int keysValuesStartIndex, int keysValuesEndIndex) {
		int keyCount = keysValuesEndIndex - keysValuesStartIndex;

		// get prefix length
		int prefixLength = 0;
		// An empty range gets prefix length 0.
		if (keysValuesEndIndex > keysValuesStartIndex) {
			prefixLength = CompositeKey.getCommonPrefixLength(keysValues.getFirst(keysValuesStartIndex),
					keysValues.getFirst(keysValuesEndIndex - 1));
		}

		// write node header
		setHeaderFields(targetSlice, false, keyCount, prefixLength, storeId);

		// keys start after the end offsets of keys and values
		int writePosition = 10 + 2 * (2 * keyCount);
		// the current write position will be the end offset of the first key after the header
		int endOffsetWritePosition = 10;

		// write prefix
		if (prefixLength > 0) {
			CompositeKey firstKey = keysValues.getFirst(keysValuesStartIndex);
			writePosition += firstKey.copyToSlice(0, prefixLength, targetSlice, writePosition);
		}
		for (int i = keysValuesStartIndex; i < keysValuesEndIndex; i++) {
			CompositeKey key = keysValues.getFirst(i);

			// write key
			writePosition += key.copyToSlice(prefixLength, key.getLength() - prefixLength, targetSlice, writePosition);

			// write end offset
			endOffsetWritePosition += targetSlice.set2ByteInt(endOffsetWritePosition, writePosition);
		}

		// write values and their offsets
		for (int i = keysValuesStartIndex; i < keysValuesEndIndex; i++) {
			ByteArraySlice value = keysValues.getSecond(i);
			writePosition += ByteArraySlice.copy(value, 0, targetSlice, writePosition, value.getLength());
			// write end offset
			endOffsetWritePosition += targetSlice.set2ByteInt(endOffsetWritePosition, writePosition);
		}

		return writePosition;
	}

	/**
	 * Returns how much space a leaf node with given keysValues will take.
	 */
	public static int getLeafNodeSize(PairList<CompositeKey, ByteArraySlice> keysValues) {
		int keyValueLengthSum = 0;
		int prefixLength = 0;
		// Given sorted keys, the prefix of the first and last key is common to all keys.
		if (!keysValues.isEmpty()) {
			prefixLength = CompositeKey.getCommonPrefixLength(keysValues.getFirst(0),
					keysValues.getFirst(keysValues.size() - 1));
		}
		for (int i = 0; i < keysValues.size(); ++i) {
			keyValueLengthSum += keysValues.getFirst(i).getLength();
			keyValueLengthSum += keysValues.getSecond(i).getLength();
		}
		// Example: 2 entries with 6-byte keys, prefix 4 and 10-byte values give 10 + 8 + 4 + (32 -
		// 8) = 46 bytes.
		return getLeafNodeSize(keysValues.size(), keyValueLengthSum, prefixLength);
	}

	/**
	 * Returns how much space a leaf node with the given number of keys, their total size in bytes, and their prefix
	 * length will take.
	 */
	public static int getLeafNodeSize(int keyCount, int keyValueLengthSum, int commonPrefixLength) {
		// End offsets have double the size here: One for key and one for values
		return 10 + 2 * (2 * keyCount) + commonPrefixLength + (keyValueLengthSum - keyCount * commonPrefixLength);
	}
}
