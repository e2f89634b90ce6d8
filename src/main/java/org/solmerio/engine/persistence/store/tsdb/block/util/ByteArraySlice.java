package org.solmerio.engine.persistence.store.tsdb.block.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.google.common.primitives.UnsignedBytes;
import com.google.common.primitives.UnsignedLongs;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.Comparator;
import java.util.function.IntFunction;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.BiFunctionWithException;

/**
 * Represents a range of bytes in a byte array. Provides utilities that work directly on the underlying array for
 * setting/getting ints and longs at specific offsets, comparing slices, etc., without copying the data.
 */
public class ByteArraySlice {

	/** Reads big-endian longs directly from byte arrays. */
	private static final VarHandle BIG_ENDIAN_LONG_VAR_HANDLE = MethodHandles
			.byteArrayViewVarHandle(long[].class, ByteOrder.BIG_ENDIAN).withInvokeExactBehavior();

	/**
	 * Orders slices byte by byte as unsigned values. When one slice is a prefix of the other, the
	 * shorter one comes first.
	 */
	public static final Comparator<ByteArraySlice> COMPARATOR = buildVarHandleComparator();

	private final int startOffset;
	private final int length;
	/**
	 * The backing array is shared, not copied, so writes through one slice are visible in every
	 * slice over the same array.
	 */
	private final byte[] array;

	/** Creates a slice for the whole array */
	public ByteArraySlice(byte[] array) {
		this(array, 0, array.length);
	}

	public ByteArraySlice(byte[] array, int startOffset, int length) {
		// A zero length is allowed, including an empty slice at the very end of the array.
		if (startOffset < 0 || length < 0) {
			throw new AssertionError("Invalid slice with start " + startOffset + " and length " + length);
		}
		if (startOffset + length > array.length) {
			throw new AssertionError("Constructed slice with start " + startOffset + " and length " + length
					+ " for an array of only length " + array.length);
		}
		this.startOffset = startOffset;
		this.length = length;
		this.array = array;
	}

	public int getLength() {
		return length;
	}

	/** Expensively construct a new array containing the slice data */
	public byte[] toNewArray() {
		return Arrays.copyOfRange(array, startOffset, startOffset + length);
	}

	/** Constructs a ByteBuffer wrapping the slice data */
	public ByteBuffer toByteBuffer() {
		return ByteBuffer.wrap(array, startOffset, length);
	}

	public byte getByte(int index) {
		if (index < 0 || index >= length) {
			throw new IndexOutOfBoundsException(
					"Index " + index + " is out of bounds for slice of length " + length);
		}
		return array[startOffset + index];
	}

	/**
	 * @return the number of bytes written
	 */
	public int setByte(int index, int value) {
		if (index < 0 || index >= length) {
			throw new IndexOutOfBoundsException(
					"Index " + index + " is out of bounds for slice of length " + length);
		}
		array[startOffset + index] = (byte) (value & 0xff);
		return 1;
	}

	public int getInt(int index) {
		if (index < 0 || index + Integer.BYTES > length) {
			throw new IndexOutOfBoundsException(
					"Index " + index + " is out of bounds for reading int in slice of length " + length);
		}
		index += startOffset;
		return Ints.fromBytes(array[index], array[index + 1], array[index + 2], array[index + 3]);
	}

	/**
	 * Each int is bounds-checked by getInt. A negative count throws NegativeArraySizeException.
	 */
	public int[] getInts(int index, int count) {
		int[] result = new int[count];
		for (int i = 0; i < count; i++) {
			result[i] = getInt(index + i * 4);
		}
		return result;
	}

	/**
	 * @return the number of bytes written
	 */
	public int setInt(int index, int value) {
		if (index < 0 || index + Integer.BYTES > length) {
			throw new IndexOutOfBoundsException(
					"Index " + index + " is out of bounds for writing int in slice of length " + length);
		}
		// Stored big-endian; for example, 0x01020304 becomes the bytes 01 02 03 04.
		for (int i = Integer.BYTES - 1; i >= 0; i--) {
			array[startOffset + index + i] = (byte) (value & 0xff);
			value >>= 8;
		}
		return Integer.BYTES;
	}

	/**
	 * @return the number of bytes written
	 */
	public int setInts(int index, int... values) {
		// Not atomic: if a later int is out of bounds, the earlier ones have already been written.
		for (int i = 0; i < values.length; i++) {
			setInt(index + i * 4, values[i]);
		}
		return values.length * 4;
	}

	public int get2ByteInt(int index) {
		if (index < 0 || index + 2 > length) {
			throw new IndexOutOfBoundsException(
					"Index " + index + " is out of bounds for reading 2 byte int in slice of length " + length);
		}
		index += startOffset;
		// Zero-extended, so the result is 0 to 65535.
		return Ints.fromBytes((byte) 0, (byte) 0, array[index], array[index + 1]);
	}

	/**
	 * @return the number of bytes written
	 */
	public int set2ByteInt(int index, int value) {
		if (index < 0 || index + 2 > length) {
			throw new IndexOutOfBoundsException(
					"Index " + index + " is out of bounds for writing 2 byte int in slice of length " + length);
		}
		// Bits above 16 are dropped; for example, 70000 (0x11170) is stored as 0x1170, which is
		// 4464.
		array[startOffset + index + 1] = (byte) (value & 0xff);
		value >>= 8;
		array[startOffset + index] = (byte) (value & 0xff);
		return 2;
	}

	public long getLong(int index) {
		if (index < 0 || index + Long.BYTES > length) {
			throw new IndexOutOfBoundsException(
					"Index " + index + " is out of bounds for reading long in slice of length " + length);
		}
		index += startOffset;
		return Longs.fromBytes(array[index], array[index + 1], array[index + 2], array[index + 3],
				array[index + 4], array[index + 5], array[index + 6], array[index + 7]);
	}

	/**
	 * @return the number of bytes written
	 */
	public int setLong(int index, long value) {
		if (index < 0 || index + Long.BYTES > length) {
			throw new IndexOutOfBoundsException(
					"Index " + index + " is out of bounds for writing long in slice of length " + length);
		}
		for (int i = Long.BYTES - 1; i >= 0; i--) {
			array[startOffset + index + i] = (byte) (value & 0xff);
			value >>= 8;
		}
		return Long.BYTES;
	}

	public long get5ByteLong(int index) {
		if (index < 0 || index + 5 > length) {
			throw new IndexOutOfBoundsException(
					"Index " + index + " is out of bounds for reading 5 byte long in slice of length " + length);
		}
		index += startOffset;
		// Zero-extended to 0 to 2^40-1, the same width as BlockAddressUtils.convertTo5ByteAddress.
		return Longs.fromBytes((byte) 0, (byte) 0, (byte) 0, array[index], array[index + 1], array[index + 2],
				array[index + 3], array[index + 4]);
	}

	public long get6ByteLong(int index) {
		if (index < 0 || index + 6 > length) {
			throw new IndexOutOfBoundsException(
					"Index " + index + " is out of bounds for reading 6 byte long in slice of length " + length);
		}
		index += startOffset;
		return Longs.fromBytes((byte) 0, (byte) 0, array[index], array[index + 1], array[index + 2], array[index + 3],
				array[index + 4], array[index + 5]);
	}

	/**
	 * @return the number of bytes written
	 */
	public int set5ByteLong(int index, long value) {
		return setNBytesLong(index, value, 5);
	}

	/**
	 * @return the number of bytes written
	 */
	public int set6ByteLong(int index, long value) {
		return setNBytesLong(index, value, 6);
	}

	/**
	 * @return the number of bytes written
	 */
	private int setNBytesLong(int index, long value, int bytesUsed) {
		if (index < 0 || index + bytesUsed > length) {
			throw new IndexOutOfBoundsException("Index " + index + " is out of bounds for writing " + bytesUsed
					+ " byte long in slice of length " + length);
		}
		// High bytes beyond bytesUsed are dropped, including the sign. Storing -1 in 5 bytes reads
		// back as 1099511627775.
		for (int i = bytesUsed - 1; i >= 0; i--) {
			array[startOffset + index + i] = (byte) (value & 0xff);
			value >>= 8;
		}
		return bytesUsed;
	}

	/**
	 * Returns a new {@link ByteArraySlice} which is a subslice of the current one. This shares the underlying array and
	 * does not copy the data, so this method is cheap.
	 */
	public ByteArraySlice subSlice(int start, int length) {
		if (start < 0 || length < 0 || start + length > this.length) {
			throw new IndexOutOfBoundsException("Start " + start + " and length " + length
					+ " are invalid sub slice values for a slice of length " + this.length);
		}
		return new ByteArraySlice(array, startOffset + start, length);
	}

	/**
	 * Applies the method to the underlying array passing the slice start as second argument.
	 */
	public <R, X extends Exception> R applyToUnderlyingArray(BiFunctionWithException<byte[], Integer, R, X> method)
			throws X {
		// The callee receives the whole backing array and the start offset, but not the slice
		// length.
		return method.apply(array, startOffset);
	}

	@VisibleForTesting
	static Comparator<ByteArraySlice> buildSafeComparator() {
		// Gives the same ordering as buildVarHandleComparator, computed one byte at a time.
		return ((slice1, slice2) -> {
			int minLength = Math.min(slice1.length, slice2.length);
			for (int i = 0; i < minLength; i++) {
				int compare = UnsignedBytes.compare(slice1.array[slice1.startOffset + i],
						slice2.array[slice2.startOffset + i]);
				if (compare != 0) {
					return compare;
				}
			}
			return Integer.compare(slice1.length, slice2.length);
		});
	}

	@VisibleForTesting
	static Comparator<ByteArraySlice> buildVarHandleComparator() {
		return (slice1, slice2) -> compareSliceRanges(slice1, 0, slice1.length, slice2, 0, slice2.length);
	}

	/** {@link #buildVarHandleComparator()} but on subranges of the slices */
	public static int compareSliceRanges(ByteArraySlice slice1, int slice1Start, int slice1Length,
			ByteArraySlice slice2, int slice2Start, int slice2Length) {
		int stride = 8;

		int minLength = Math.min(slice1Length, slice2Length);
		// Iterate using 8 bytes at a time, and finally process remaining bytes individually
		int strideLimit = minLength & ~(stride - 1);
		int slice1ArrayOffset = slice1.startOffset + slice1Start;
		int slice2ArrayOffset = slice2.startOffset + slice2Start;
		int i;

		for (i = 0; i < strideLimit; i += stride) {
			// start at 8 byte offset and get ith long
			long lw = (long) BIG_ENDIAN_LONG_VAR_HANDLE.get(slice1.array, i + slice1ArrayOffset);
			long rw = (long) BIG_ENDIAN_LONG_VAR_HANDLE.get(slice2.array, i + slice2ArrayOffset);
			if (lw != rw) {
				// We want an unsigned comparison
				return UnsignedLongs.compare(lw, rw);
			}
		}

		// The epilogue to cover the last (minLength % 8) elements.
		for (; i < minLength; i++) {
			int result = UnsignedBytes.compare(slice1.array[slice1ArrayOffset + i],
					slice2.array[slice2ArrayOffset + i]);
			if (result != 0) {
				return result;
			}
		}
		// Only the sign matters; the value is the difference in length, not -1, 0 or 1.
		return slice1Length - slice2Length;
	}

	/** Analogous to {@link System#arraycopy(Object, int, Object, int, int)} */
	public static int copy(ByteArraySlice source, int sourceStart, ByteArraySlice target, int targetStart,
			int length) {
		if (sourceStart < 0 || sourceStart + length > source.getLength()) {
			throw new AssertionError("Source region with start " + sourceStart + " and length " + length
					+ " is out of bounds for slice of length " + source.getLength());
		}
		if (targetStart < 0 || targetStart + length > target.getLength()) {
			throw new AssertionError("Target region with start " + targetStart + " and length " + length
					+ " is out of bounds for slice of length " + target.getLength());
		}
		// Overlapping ranges in the same array are copied correctly, because System.arraycopy
		// copies as if through a temporary array.
		System.arraycopy(source.array, source.startOffset + sourceStart, target.array,
				target.startOffset + targetStart, length);
		return length;
	}

	/**
	 * Gets the length of the longest common prefix.
	 */
	public static int getCommonPrefixLength(ByteArraySlice slice1, ByteArraySlice slice2) {
		int minLength = Math.min(slice1.length, slice2.length);

		for (int i = 0; i < minLength; i++) {
			// Only equality is tested here, so the sign of the bytes does not matter.
			if (slice1.array[slice1.startOffset + i] != slice2.array[slice2.startOffset + i]) {
				return i;
			}
		}
		return minLength;
	}

	/**
	 * Same as {@link CollectionUtils#binarySearch(Object, int, IntFunction, Comparator)} just specialized for
	 * {@link ByteArraySlice}.
	 *
	 * @param key
	 *            the key to locate.
	 * @param size
	 *            the size of the search range (from 0 to size-1).
	 * @param accessor
	 *            for retrieving comparable objects by their index.
	 */
	public static int findKey(ByteArraySlice key, int size, IntFunction<ByteArraySlice> accessor) {
		// The range from 0 to size-1 must be sorted by COMPARATOR.
		return CollectionUtils.binarySearch(key, size, accessor, COMPARATOR);
	}

	@Override
	public String toString() {
		return "ByteArraySlice{" +
				"startOffset=" + startOffset +
				", length=" + length +
				", array=" + array.length + " elements}";
	}

	public void readFromChannel(FileChannel channel, long channelOffset) throws StorageException {
		try {
			int bytesRead;
			// FileChannel.read may return fewer bytes than requested, so the read is repeated
			// until the slice is full. The positional read leaves the channel position unchanged.
			for (int start = 0; start < getLength(); start += bytesRead) {
				bytesRead = channel.read(
						ByteBuffer.wrap(array, startOffset + start, getLength() - start),
						channelOffset + start);

				// A result of -1 at end of file, or 0, stops the loop with an exception instead of
				// spinning forever.
				if (bytesRead <= 0) {
					throw new StorageException("Could not read enough bytes from channel! Requested: " + getLength()
							+ " Returned: " + start + " Last read result: " + bytesRead);
				}
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public void copyToArray(byte[] targetArray, int targetOffset) {
		System.arraycopy(array, startOffset, targetArray, targetOffset, length);
	}

	public void copyRangeToSlice(int start, int length, ByteArraySlice targetSlice, int targetOffset) {
		if (start + length > getLength()) {
			throw new IndexOutOfBoundsException("Can not copy a range from start " + start + " and length " + length
					+ " of a slice having only length " + getLength());
		}
		if (targetOffset + length > targetSlice.getLength()) {
			throw new IndexOutOfBoundsException("Attempted to copy a slice range of length " + length
					+ " into a target slice of length " + targetSlice.getLength() + " at position " + targetOffset);
		}

		System.arraycopy(array, startOffset + start, targetSlice.array, targetSlice.startOffset + targetOffset, length);
	}
}
