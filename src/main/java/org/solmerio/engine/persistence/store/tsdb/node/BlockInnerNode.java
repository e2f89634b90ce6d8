package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/**
 * Block layer node for inner layers.
 */
public class BlockInnerNode extends BlockNodeBase {

	/** Constructor. */
	/* package */ BlockInnerNode(ByteArraySlice slice, int keyCount) {
		super(slice, keyCount);
	}

	@Override
	public boolean isInnerNode() {
		return true;
	}

	/**
	 * Returns the child pointer of given index. Throws error if index is larger than the children count of this inner
	 * node.
	 */
	public long getChildPointer(int index) {
		return slice.getLong(getChildPointerOffset(index));
	}

	/**
	 * Sets given child pointer.
	 * 
	 * @param index
	 *            the index of the child pointer. 0 = first child.
	 * @param childPointer
	 *            the new child pointer.
	 */
	public void setChildPointer(int index, long childPointer) {
		slice.setLong(getChildPointerOffset(index), childPointer);
	}

	/**
	 * Returns the offset in the underlying {@link ByteArraySlice} for the given child index. Throws an exception if the
	 * index does not exist.
	 */
	private int getChildPointerOffset(int index) throws AssertionError {
		// A node with keyCount keys has keyCount+1 children, so index keyCount is still valid.
		if (index < 0 || index > keyCount) {
			throw new ArrayIndexOutOfBoundsException("Invalid index " + index + " for a node with " + keyCount
					+ " keys and hence " + (keyCount + 1) + " child pointers");
		}
		// node header
		int offset = 10;
		// skip end offsets
		offset += 2 * keyCount;
		// skip keys
		if (keyCount > 0) {
			// Layout: a 10-byte header, keyCount 2-byte end offsets, prefix and key suffixes, then
			// 8-byte child pointers. The last key end offset is the absolute position where the
			// pointers begin. Example: with 2 keys ending at 30, child 1 is at 38.
			offset = slice.get2ByteInt(offset - 2);
		}
		offset += 8 * index;
		return offset;
	}

	/** Returns all child pointers of this node. */
	public List<Long> getAllChildPointers() {
		List<Long> result = new ArrayList<>(keyCount + 1);

		// The child pointers are contiguous after the keys.
		int offset = getChildPointerOffset(0);
		for (int i = 0; i <= keyCount; ++i) {
			result.add(slice.getLong(offset));
			offset += 8;
		}

		return result;
	}

	/**
	 * Writes a clone of this node with the child pointer of the specified index replaced with the given new address to
	 * a {@link ByteArraySlice}, replacing also the store id.
	 * 
	 * @param targetSlice
	 *            the slice to which to serialize the node
	 * @param index
	 *            the index of the pointer to replace
	 * @param newChildAddress
	 *            the address of the new child to be added
	 * @param newStoreId
	 *            The id of the current store in which this node will be written to disk. This may be different from the
	 *            store Id this node belongs to.
	 * @return the actual length of clone.
	 */
	int cloneWithUpdatedChildLink(ByteArraySlice targetSlice, int index, long newChildAddress, long newStoreId) {
		// clone node
		ByteArraySlice.copy(slice, 0, targetSlice, 0, slice.getLength()); // header + values

		// replace child with given address
		targetSlice.setLong(getChildPointerOffset(index), newChildAddress); // child

		// replace store id
		targetSlice.set6ByteLong(4, newStoreId);

		// The returned length equals the source length. The target must be at least that long. The
		// store id occupies 6 bytes at offset 4 of the header.
		return slice.getLength();
	}

	/**
	 * Writes a node header, keys and child pointers to a {@link ByteArraySlice}.
	 * 
	 * @param targetSlice
	 *            the slice which acts as storage for this node
	 * @param storeId
	 *            The id of the current store in which this node will be written to disk. This may be different from the
	 *            store Id this node belongs to.
	 * @param keys
	 *            the keys. Must have exactly one entry less than childPointers.
	 * @param childPointers
	 *            the child pointers. Must have exactly one entry more than keys.
	 * @return the actual length of this node.
	 */
	public static int createInnerNode(ByteArraySlice targetSlice, long storeId, List<CompositeKey> keys,
			List<Long> childPointers) {
		// The count check comes before writing, so no partial node is written.
		if (keys.size() + 1 != childPointers.size()) {
			throw new AssertionError(
					"Size of keys of " + keys.size() + " does not match size of child pointers of " + childPointers.size());
		}

		// get prefix length
		int prefixLength = 0;
		if (!keys.isEmpty()) {
			// Given sorted keys, the prefix shared by the first and last key is shared by all of
			// them.
			prefixLength = CompositeKey.getCommonPrefixLength(keys.get(0), keys.get(keys.size() - 1));
		}

		// write node header
		setHeaderFields(targetSlice, true, keys.size(), prefixLength, storeId);

		// keys start after the end offsets
		int writePosition = 10 + 2 * keys.size();
		// The end offsets are absolute slice positions after each key suffix.
		int endOffsetWritePosition = 10;

		// write prefix
		if (prefixLength > 0) {
			// The common prefix is stored once. Each key then stores only its suffix.
			writePosition += keys.get(0).copyToSlice(0, prefixLength, targetSlice, writePosition);
		}
		for (CompositeKey key : keys) {
			writePosition += key.copyToSlice(prefixLength, key.getLength() - prefixLength, targetSlice, writePosition);

			// write end offset
			endOffsetWritePosition += targetSlice.set2ByteInt(endOffsetWritePosition, writePosition);
		}

		for (long childPointer : childPointers) {
			// write child
			writePosition += targetSlice.setLong(writePosition, childPointer);
		}

		// The result is the position after the last child pointer, i.e. the node length.
		return writePosition;
	}

	/**
	 * Returns how much space an inner node with given keys will take.
	 */
	public static int getInnerNodeSize(List<CompositeKey> keys) {
		int keyLengthSum = 0;
		for (CompositeKey key : keys) {
			keyLengthSum += key.getLength();
		}
		return getInnerNodeSize(keys.size(), keyLengthSum, getPrefixLength(keys));
	}

	/**
	 * Returns how much space an inner node with the given number of keys, their total size in bytes, and their prefix
	 * length will take.
	 */
	public static int getInnerNodeSize(int keyCount, int keyLengthSum, int commonPrefixLength) {
		// Example: 2 keys of 5 bytes with prefix 3 give 10 + 4 + 24 + 3 + (10 - 6) = 45 bytes.
		return 10
				+ 2 * keyCount
				// #child pointers = #keyCount + 1
				+ 8 * (keyCount + 1)
				// common prefix only appearing once + rest of key lengths
				+ commonPrefixLength + (keyLengthSum - keyCount * commonPrefixLength);
	}
}
