package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/** Representation of an inner node in a TSDB tree. */
public class TsdbInnerNode extends TsdbNodeBase {

	/**
	 * Constructor. Use {@link #wrap(ByteArraySlice)} to obtain an instance.
	 */
	TsdbInnerNode(ByteArraySlice slice, int keyCount) {
		super(slice, keyCount);
	}

	/** {@inheritDoc} */
	@Override
	public boolean isInnerNode() {
		return true;
	}

	/** The child pointer to a given subtree. */
	public long getChildPointer(int index) {
		return slice.getLong(getChildPointerOffset(index));
	}

	/** Sets the child pointer to the given subtree at the given index. */
	public void setChildPointer(int index, long childPointer) {
		slice.setLong(getChildPointerOffset(index), childPointer);
	}

	/** The offset for a child pointer at the given index. */
	private int getChildPointerOffset(int index) throws AssertionError {
		// Valid indices run from 0 to keyCount inclusive, because a node with n keys has n+1 child
		// pointers.
		if ((index < 0) || (index > keyCount)) {
			throw new ArrayIndexOutOfBoundsException("Invalid index " + index
					+ " for a node with " + keyCount + " keys and hence "
					+ (keyCount + 1) + " child pointers");
		}
		// Child pointers follow the last key. With no keys they start right after the empty end
		// list at offset 8. Otherwise the last key-end entry gives their start. Two 3-byte keys
		// put the end list at 8..11 and the keys at 12..17, so the pointers sit at 18, 26 and 34.
		int offset = KEY_END_LIST_OFFSET + keyCount * 2;
		if (keyCount > 0) {
			offset = slice.get2ByteInt(offset - 2);
		}
		offset += 8 * index;
		return offset;
	}

	/** Returns all child pointers. */
	public List<Long> getAllChildPointers() {
		List<Long> result = new ArrayList<>(keyCount + 1);
		int offset = getChildPointerOffset(0);
		for (int i = 0; i <= keyCount; ++i) {
			result.add(slice.getLong(offset));
			offset += 8;
		}
		return result;
	}

	/**
	 * Clones this node into the provided slice, while at the same time updating
	 * one child link and updating the store id accordingly. The slice needs to
	 * be large enough. Returns the used part of "targetSlice".
	 */
	int cloneWithUpdatedChildLink(ByteArraySlice targetSlice, int index,
			long newChildAddress, long newStoreId) {
		// The whole source slice is copied and its length returned. The pointer offset is computed
		// from this node but written into the copy, which holds only because the copy is
		// byte-for-byte identical.
		ByteArraySlice.copy(slice, 0, targetSlice, 0, slice.getLength());

		targetSlice.setLong(getChildPointerOffset(index), newChildAddress);
		targetSlice.set6ByteLong(STORE_ID_OFFSET, newStoreId);

		return slice.getLength();
	}

	/**
	 * Creates a new inner node from the given parts (keys and child pointers).
	 * Returns the used part of "targetSlice".
	 */
	public static int createInnerNode(ByteArraySlice targetSlice, long storeId,
			List<ByteArraySlice> keys, List<Long> childPointers) {
		// A node needs exactly one more child pointer than keys.
		if (keys.size() + 1 != childPointers.size()) {
			throw new AssertionError("Size of keys of " + keys.size()
					+ " does not match size if child pointers of "
					+ childPointers.size());
		}
		setHeaderFields(targetSlice, true, keys.size(), storeId);

		// Keys start right after the 2-byte-per-key end list. Each recorded end offset is absolute
		// within the slice and must fit in 2 bytes.
		int writePosition = KEY_END_LIST_OFFSET + keys.size() * 2;
		int endoffsetWritePosition = KEY_END_LIST_OFFSET;

		for (ByteArraySlice key : keys) {
			writePosition += ByteArraySlice.copy(key, 0, targetSlice,
					writePosition, key.getLength());
			endoffsetWritePosition += targetSlice.set2ByteInt(
					endoffsetWritePosition, writePosition);
		}

		// Pointers begin where the last key ended, matching getChildPointerOffset.
		for (long childPointer : childPointers) {
			writePosition += targetSlice.setLong(writePosition, childPointer);
		}

		return writePosition;
	}

	/** The space a node with the given keys requires. */
	public static int getInnerNodeSize(List<ByteArraySlice> keys) {
		// This must equal what createInnerNode returns. Two 3-byte keys give 8 + 4 + 24 + 6 = 42.
		int size = KEY_END_LIST_OFFSET + keys.size() * 2
				+ (keys.size() + 1) * 8;
		for (ByteArraySlice key : keys) {
			size += key.getLength();
		}
		return size;
	}
}
