package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/** A representation of a node in a TSDB tree. */
public abstract class TsdbNodeBase {

	/** Flag to indicate that a node is a leaf node. */
	private final static int LEAF_NODE_BIT = 0x8000;

	/** Offset of the flag and key count field. */
	private final static int KEY_COUNT_OFFSET = 0;

	/** Offset of the store id field (6 bytes). */
	protected final static int STORE_ID_OFFSET = 2;

	/** Start of the key end list. */
	protected final static int KEY_END_LIST_OFFSET = 8;

	/** The slice wrapped. */
	protected final ByteArraySlice slice;

	/** The number of keys stored in the block. */
	protected final int keyCount;

	/** Constructor. Use {@link #wrap(ByteArraySlice)} to obtain an instance. */
	protected TsdbNodeBase(ByteArraySlice slice, int keyCount) {
		this.slice = slice;
		this.keyCount = keyCount;
	}

	/** The id of the store writing last to this node. */
	public long getStoreId() {
		// The store id occupies bytes 2..7, right after the 2-byte count field.
		return slice.get6ByteLong(STORE_ID_OFFSET);
	}

	/** Whether this is an inner node */
	public abstract boolean isInnerNode();

	/** The number of keys stored in the block. */
	public int getKeyCount() {
		return keyCount;
	}

	/** Returns the key at the given index. */
	public ByteArraySlice getKey(int index) {
		// There is no bounds check here, so the index must lie in 0..keyCount-1. Key 0 starts at
		// getFirstKeyOffset, which leaves override. Every other key begins where the previous one
		// ends.
		int start;
		if (index == 0) {
			start = getFirstKeyOffset();
		} else {
			start = slice.get2ByteInt(KEY_END_LIST_OFFSET + 2 * (index - 1));
		}
		int end = slice.get2ByteInt(KEY_END_LIST_OFFSET + 2 * index);

		return slice.subSlice(start, end - start);
	}

	/** The offset of the start of the first key. */
	protected int getFirstKeyOffset() {
		return KEY_END_LIST_OFFSET + 2 * keyCount;
	}

	/**
	 * Searches for a match to the given key like
	 * {@link java.util.Arrays#binarySearch}.
	 */
	public int findKey(ByteArraySlice key) {
		// Keys must be sorted by ByteArraySlice.COMPARATOR. On a miss the result is -(insertion
		// point) - 1, so an empty node gives -1, the same as insertion point 0.
		int lower = 0;
		int upper = keyCount;
		if (upper == 0) {
			return -1;
		}
		while (lower < upper) {
			// The unsigned shift keeps the midpoint correct even if lower + upper overflows int.
			int middle = (lower + upper) >>> 1;

			int compare = ByteArraySlice.COMPARATOR.compare(getKey(middle), key);
			if (compare == 0) {
				return middle;
			} else if (compare < 0) {
				lower = middle + 1;
			} else {
				upper = middle;
			}
		}
		return -lower - 1;
	}

	/** Returns the keys stored in the node. */
	public List<ByteArraySlice> getAllKeys() {
		List<ByteArraySlice> keys = new ArrayList<>(keyCount);
		for (int i = 0; i < keyCount; ++i) {
			keys.add(getKey(i));
		}
		return keys;
	}

	/** Sets the header fields. */
	protected static void setHeaderFields(ByteArraySlice targetSlice,
			boolean innerNode, int keyCount, long storeId) {
		// The key count and the leaf flag share the first 2 bytes. keyCount must stay below
		// 0x8000, or an inner node would be read back as a leaf.
		if (!innerNode) {
			keyCount |= LEAF_NODE_BIT;
		}
		targetSlice.set2ByteInt(KEY_COUNT_OFFSET, keyCount);
		targetSlice.set6ByteLong(STORE_ID_OFFSET, storeId);
	}

	/** Wraps the given slice. */
	public static TsdbNodeBase wrap(ByteArraySlice block) {
		// A set flag means a leaf. The flag is masked off so the node sees the plain key count.
		int keyCount = block.get2ByteInt(KEY_COUNT_OFFSET);
		if ((keyCount & LEAF_NODE_BIT) == 0) {
			return new TsdbInnerNode(block, keyCount);
		}
		return new TsdbLeafNode(block, keyCount & ~LEAF_NODE_BIT);
	}

}
