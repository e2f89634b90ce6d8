package org.solmerio.engine.persistence.store.tsdb.value;

import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;

/**
 * An entry for a value in a {@link TsdbValueFile} used in the {@link TsdbValueStore} to introduce indirection.
 * <p>
 * The value itself is generally read-only, i.e. existing values cannot be updated - only new values can be added. The
 * value is identified by a "hash", while the values offset and length is required to physically access the value.
 */
public record TsdbValueEntry(int fileId, int offset, int length) {

	/**
	 * Creates a byte array slice that contains the given entry's data as raw bytes. This way we can store/retrieve
	 * byte values from the key-value-store using other components.
	 */
	public ByteArraySlice toSlice() {
		// Fixed 12-byte layout of three 4-byte ints: fileId at 0, offset at 4, length at 8. This
		// order must stay in step with parseSlice.
		ByteArraySlice slice = new ByteArraySlice(new byte[12]);
		slice.setInt(0, fileId);
		slice.setInt(4, offset);
		slice.setInt(8, length);
		return slice;
	}

	/** Parses a byte array slice that conforms to a serialized value entry. */
	public static TsdbValueEntry parseSlice(ByteArraySlice slice) {
		// Any other length means the slice was not produced by toSlice, so it is rejected rather
		// than misread.
		if (slice.getLength() != 12) {
			throw new AssertionError("Invalid slice size of " + slice.getLength() + " for parsing a value entry.");
		}
		return new TsdbValueEntry(slice.getInt(0), slice.getInt(4), slice.getInt(8));
	}
}
