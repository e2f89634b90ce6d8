package org.solmerio.lib.commons.io;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;

/**
 * Static helper methods for byte arrays. Numbers are stored big-endian, so that the unsigned order of the
 * bytes matches the order of non-negative numbers.
 */
public final class ByteArrayUtils {

	/** The first bytes of a ZIP file ("PK\3\4"). */
	private static final byte[] ZIP_MAGIC_BYTES = { 0x50, 0x4B, 0x03, 0x04 };

	private ByteArrayUtils() {
		// static helpers only
	}

	/** Returns the 4 bytes of the int. */
	public static byte[] intToByteArray(int value) {
		return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
	}

	/** Returns the 8 bytes of the long. */
	public static byte[] longToByteArray(long value) {
		return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
	}

	/** Returns the int stored in the (4 byte) array. */
	public static int byteArrayToInt(byte[] bytes) {
		return getIntFromByteArray(bytes, 0);
	}

	/** Returns the int stored at the offset of the array. */
	public static int getIntFromByteArray(byte[] bytes, int offset) {
		return ByteBuffer.wrap(bytes, offset, Integer.BYTES).getInt();
	}

	/** Returns the long stored in the (8 byte) array. */
	public static long byteArrayToLong(byte[] bytes) {
		return ByteBuffer.wrap(bytes, 0, Long.BYTES).getLong();
	}

	/** Returns the long stored in the array or an empty optional if the array is null. */
	public static OptionalLong byteArrayToOptionalLong(byte[] bytes) {
		if (bytes == null) {
			return OptionalLong.empty();
		}
		return OptionalLong.of(byteArrayToLong(bytes));
	}

	/** Writes the 8 bytes of the long into the array at the offset. */
	public static void putLongIntoByteArray(byte[] array, int offset, long value) {
		ByteBuffer.wrap(array, offset, Long.BYTES).putLong(value);
	}

	/** Returns the 4 bytes of each integer, in order. */
	public static byte[] serializeIntegerList(List<Integer> values) {
		ByteBuffer buffer = ByteBuffer.allocate(values.size() * Integer.BYTES);
		for (int value : values) {
			buffer.putInt(value);
		}
		return buffer.array();
	}

	/** Returns a new array holding all arrays in order. */
	public static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	/** Returns the first index from the start index on at which the pattern occurs in the array, or -1. */
	public static int indexOf(byte[] pattern, byte[] array, int startIndex) {
		for (int i = Math.max(startIndex, 0); i <= array.length - pattern.length; i++) {
			if (Arrays.equals(array, i, i + pattern.length, pattern, 0, pattern.length)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns whether the array starts with the prefix. */
	public static boolean isPrefix(byte[] prefix, byte[] array) {
		return prefix.length <= array.length && Arrays.equals(array, 0, prefix.length, prefix, 0, prefix.length);
	}

	/** Returns the array without the prefix, which it must start with. */
	public static byte[] removePrefix(byte[] prefix, byte[] array) {
		if (!isPrefix(prefix, array)) {
			throw new IllegalArgumentException("Array does not start with the prefix");
		}
		return Arrays.copyOfRange(array, prefix.length, array.length);
	}

	/** Returns whether the bytes start like a ZIP file. */
	public static boolean startsWithZipMagicBytes(byte[] bytes) {
		return isPrefix(ZIP_MAGIC_BYTES, bytes);
	}
}
