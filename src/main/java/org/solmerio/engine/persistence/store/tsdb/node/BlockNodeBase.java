package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/** Base class for B-tree node block wrapper classes. */
public abstract class BlockNodeBase {

	/** Bit mask for identifying leaf nodes based on <em>keyCount</em>. */
	private static final int LEAF_NODE_BIT = 0x8000;

	/** Offset of the <em>keyCount</em> field within the block. */
	private static final int KEY_COUNT_OFFSET = 0;

	/** Offset of the <em>keyPrefixLength</em> field within the block. */
	private static final int KEY_PREFIX_LENGTH_OFFSET = 2;

	/** Offset of the 6-byte <em>storeId</em> field within the block. */
	protected static final int STORE_ID_OFFSET = 4;

	/**
	 * Offset of the end list (points at the end of each key suffix in the block)
	 */
	protected static final int KEY_END_LIST_OFFSET = 10;

	/**
	 * The slice of the block that is wrapped. This should be the whole block,
	 * possibly plus further block data if the block is embedded into some other
	 * structure.
	 */
	protected final ByteArraySlice slice;

	/** The number of keys in this node's block. */
	protected final int keyCount;

	/** Cache for <em>keyPrefix</em>. */
	private ByteArraySlice cachedKeyPrefix;

	/** Constructor. */
	protected BlockNodeBase(ByteArraySlice slice, int keyCount) {
		// The slice is wrapped as given, with no copy. The header layout is keyCount (2 bytes),
		// keyPrefixLength (2), storeId (6), then one 2-byte end offset per key.
		this.slice = slice;
		this.keyCount = keyCount;
	}

	// #region Fields

	/** Returns the store ID of this node. */
	public long getStoreId() {
		return slice.get6ByteLong(STORE_ID_OFFSET);
	}

	/**
	 * Whether the node is an inner node (it is a leaf then, if this method
	 * returns <em>false</em>).
	 */
	public abstract boolean isInnerNode();

	/**
	 * Returns the number of keys (this is valid for both inner and leaf nodes).
	 *
	 * Note that in the inner node case, this might be less than
	 * <em>childStoreNodes</em>, e.g.
	 *
	 * <pre>
	 * +- key 1 -+
	 * |         |
	 * child 1   child 2
	 * </pre>
	 */
	public int getKeyCount() {
		return keyCount;
	}

	/**
	 * Returns the length of the common prefix of all the keys stored within this
	 * node.
	 */
	private int getKeyPrefixLength() {
		return slice.get2ByteInt(KEY_PREFIX_LENGTH_OFFSET);
	}

	/** Returns the key suffix at the specified index. */
	private ByteArraySlice getKeySuffix(int index) {
		int start;
		if (index == 0) {
			start = getFirstKeySuffixOffset();
		} else {
			// Suffix i starts where suffix i-1 ends. For example, index 2 reads its start from
			// offset 12 and its end from offset 14.
			start = slice.get2ByteInt(KEY_END_LIST_OFFSET + 2 * (index - 1));
		}
		int end = slice.get2ByteInt(KEY_END_LIST_OFFSET + 2 * index);
		return slice.subSlice(start, end - start);
	}

	/** Returns the key prefix. */
	private ByteArraySlice getKeyPrefix() {
		// Caching is valid because keyCount is final, so the prefix offset and length never change
		// for this wrapper.
		if (cachedKeyPrefix == null) {
			cachedKeyPrefix = slice.subSlice(getKeyPrefixOffset(), //
					getKeyPrefixLength());
		}
		return cachedKeyPrefix;
	}

	/** Returns the composite key at the specified index. */
	public CompositeKey getKey(int index) {
		return new CompositeKey(getKeyPrefix(), getKeySuffix(index));
	}

	/** Returns the offset of the key prefix within the block. */
	protected int getKeyPrefixOffset() {
		// The prefix follows directly after the end list. With 3 keys it starts at 10 + 2 * 3 =
		// 16.
		return KEY_END_LIST_OFFSET + 2 * keyCount;
	}

	/** Returns the offset of the first key suffix within the block. */
	private int getFirstKeySuffixOffset() {
		return getKeyPrefixOffset() + getKeyPrefixLength();
	}

	// #endregion

	// #region Other operations

	/**
	 * Finds the key in this node.
	 *
	 * @return If the key is found, its position (in range <code>0</code> to
	 *         {@link #keyCount}). Otherwise returns
	 *         <code>-insertionPoint - 1</code>.
	 */
	public int findKey(CompositeKey key) {
		ByteArraySlice prefix = getKeyPrefix();

		if (prefix.getLength() > 0) {
			ByteArraySlice keyPrefix;
			// A key no longer than the node prefix is compared whole against the prefix.
			if (key.getLength() <= prefix.getLength()) {
				keyPrefix = key.toSlice();
			} else {
				keyPrefix = key.getKeyPrefix(prefix.getLength()).toSlice();
			}

			int compareResult = ByteArraySlice.COMPARATOR.compare(keyPrefix, prefix);
			if (compareResult < 0) {
				// The key sorts before every key in this node, so the insertion point is 0.
				return -1;
			} else if (compareResult > 0) {
				// The key sorts after every key in this node, so the insertion point is keyCount.
				return -getKeyCount() - 1;
			}
		}

		ByteArraySlice keySuffix;
		if (prefix.getLength() == 0) {
			keySuffix = key.toSlice();
		} else {
			// Stored suffixes exclude the shared prefix, so only the key's trailing bytes past the
			// prefix are searched.
			keySuffix = key.getKeySuffix(key.getLength() - prefix.getLength()).toSlice();
		}

		return ByteArraySlice.findKey(keySuffix, keyCount, this::getKeySuffix);
	}

	// #endregion

	// #region Initialization and write

	/** Returns a list of all keys of this node. */
	public List<CompositeKey> getAllKeys() {
		List<CompositeKey> keys = new ArrayList<>(keyCount);
		for (int i = 0; i < keyCount; ++i) {
			keys.add(getKey(i));
		}
		return keys;
	}

	/** Writes the header fields. */
	protected static void setHeaderFields(ByteArraySlice targetSlice, boolean innerNode, int keyCount,
			int keyPrefixLength, long storeId) {
		if (!innerNode) {
			// The leaf flag lives in the high bit of the 2-byte count, so keyCount must stay below
			// 0x8000 (32768).
			keyCount |= LEAF_NODE_BIT;
		}
		targetSlice.set2ByteInt(KEY_COUNT_OFFSET, keyCount);
		targetSlice.set2ByteInt(KEY_PREFIX_LENGTH_OFFSET, keyPrefixLength);
		targetSlice.set6ByteLong(STORE_ID_OFFSET, storeId);
	}

	/** Creates a node wrapper from an existing node block. */
	public static BlockNodeBase wrap(ByteArraySlice block) {
		int keyCount = block.get2ByteInt(KEY_COUNT_OFFSET);
		if ((keyCount & LEAF_NODE_BIT) == 0) {
			return new BlockInnerNode(block, keyCount);
		}
		// The leaf flag is masked off so that keyCount holds the plain count.
		return new BlockLeafNode(block, keyCount & ~LEAF_NODE_BIT);
	}

	// #endregion

	// #region Access

	/** Returns the block-slice (e.g. for writes) */
	public ByteArraySlice getSlice() {
		return slice;
	}

	/** Returns the common prefix length for the included keys. */
	protected static int getPrefixLength(List<CompositeKey> keys) {
		if (keys.isEmpty()) {
			return 0;
		}

		// Only the first and last key are compared. This gives the prefix of all keys only if the
		// list is sorted.
		return CompositeKey.getCommonPrefixLength(keys.get(0), keys.get(keys.size() - 1));
	}

	// #endregion

}
