package org.solmerio.engine.persistence.store.tsdb.node;

import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.PairList;

/** Representation of a leaf node in a TSDB tree. */
public class TsdbLeafNode extends TsdbNodeBase {

	/**
	 * Constructor. Use {@link #wrap(ByteArraySlice)} to obtain an instance.
	 */
	TsdbLeafNode(ByteArraySlice slice, int keyCount) {
		super(slice, keyCount);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInnerNode() {
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected int getFirstKeyOffset() {
		// Before the keys, a leaf holds a key end list and a value end list of 2 bytes per entry
		// each, so keys start 4 bytes per entry after the header.
		return super.getFirstKeyOffset() + 2 * getKeyCount();
	}

	/** Returns the value at the given index. */
	public ByteArraySlice getValue(int index) {
		if (index < 0 || index >= keyCount) {
			throw new IndexOutOfBoundsException("Can not access index " + index
					+ " of node with " + keyCount + " keys/values!");
		}
		// The value end list directly follows the key end list. The first value begins where the
		// last key ends, read from the final key-end entry. keyCount is at least 1 here because of
		// the check above.
		int valueLengthsStartOffset = KEY_END_LIST_OFFSET + keyCount * 2;
		int start;
		if (index == 0) {
			int lastKeyEndIndex = valueLengthsStartOffset - 2;
			start = slice.get2ByteInt(lastKeyEndIndex);
		} else {
			start = slice
					.get2ByteInt(valueLengthsStartOffset + 2 * (index - 1));
		}
		int end = slice.get2ByteInt(valueLengthsStartOffset + 2 * index);

		return slice.subSlice(start, end - start);
	}

	/** Returns all key value pairs. */
	public PairList<ByteArraySlice, ByteArraySlice> getAllKeysValues() {
		PairList<ByteArraySlice, ByteArraySlice> result = new PairList<>(
				keyCount);
		for (int i = 0; i < keyCount; ++i) {
			result.add(getKey(i), getValue(i));
		}
		return result;
	}

	/** Creates an empty leaf node with a fixed size. */
	public static int createEmptyLeafNode(ByteArraySlice targetSlice,
			long storeId) {
		setHeaderFields(targetSlice, false, 0, storeId);

		// The empty node is just the 8-byte header with a key count of 0.
		return KEY_END_LIST_OFFSET;
	}

	/** Creates a new leaf node which contains a single key/value pair. */
	public static int createSingletonLeafNode(ByteArraySlice targetSlice,
			long storeId, ByteArraySlice key, ByteArraySlice value) {
		return createLeafNode(targetSlice, storeId, PairList.from(key, value),
				0, 1);
	}

	/**
	 * Creates a leaf node containing the given entries. Returns the used part
	 * of the "targetSlice".
	 */
	public static int createLeafNode(ByteArraySlice targetSlice, long storeId,
			PairList<ByteArraySlice, ByteArraySlice> keysValues) {
		return createLeafNode(targetSlice, storeId, keysValues, 0,
				keysValues.size());
	}

	/**
	 * Creates a leaf node containing the given entries. Returns the used part
	 * of the "targetSlice".
	 */
	public static int createLeafNode(ByteArraySlice targetSlice, long storeId,
			PairList<ByteArraySlice, ByteArraySlice> keysValues,
			int keysValuesStartIndex, int keysValuesEndIndex) {
		// The end index is exclusive, so the node holds the entries from start up to but not
		// including end.
		int keyCount = keysValuesEndIndex - keysValuesStartIndex;
		setHeaderFields(targetSlice, false, keyCount, storeId);

		// The layout is key end list, value end list, keys, values. Key "ab" with value "xyz" puts
		// the lists at 8..11, the key at 12..13 and the value at 14..16, with end entries 14 and
		// 17 and a total of 17.
		int writePosition = KEY_END_LIST_OFFSET + 2 * keyCount * 2;
		int endoffsetWritePosition = KEY_END_LIST_OFFSET;

		for (int i = keysValuesStartIndex; i < keysValuesEndIndex; ++i) {
			ByteArraySlice key = keysValues.getFirst(i);
			writePosition += ByteArraySlice.copy(key, 0, targetSlice,
					writePosition, key.getLength());
			endoffsetWritePosition += targetSlice.set2ByteInt(
					endoffsetWritePosition, writePosition);
		}
		// Values must follow all keys, because getValue finds the first value at the end of the
		// last key. endoffsetWritePosition runs on from the key end list into the adjacent value
		// end list.
		for (int i = keysValuesStartIndex; i < keysValuesEndIndex; ++i) {
			ByteArraySlice value = keysValues.getSecond(i);
			writePosition += ByteArraySlice.copy(value, 0, targetSlice,
					writePosition, value.getLength());
			endoffsetWritePosition += targetSlice.set2ByteInt(
					endoffsetWritePosition, writePosition);
		}

		return writePosition;
	}

	/** The space a node with the given keys/values requires. */
	public static int getLeafNodeSize(
			PairList<ByteArraySlice, ByteArraySlice> keysValues) {
		// This must match what createLeafNode returns for the same entries, for example 17 for one
		// 2-byte key with a 3-byte value.
		int size = KEY_END_LIST_OFFSET + 2 * keysValues.size() * 2;
		for (int i = 0; i < keysValues.size(); ++i) {
			size += keysValues.getFirst(i).getLength();
			size += keysValues.getSecond(i).getLength();
		}
		return size;
	}
}
