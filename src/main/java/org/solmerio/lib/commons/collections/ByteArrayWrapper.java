package org.solmerio.lib.commons.collections;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Wraps a byte array so that it can be used as the key of a map or the element of a set: equality and hash
 * code are those of the array's content. The array must not be changed while wrapped.
 */
public final class ByteArrayWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The wrapped array. */
	private final byte[] array;

	/** The cached hash code. */
	private final int hashCode;

	/** Constructor. */
	public ByteArrayWrapper(byte[] array) {
		this.array = array;
		this.hashCode = Arrays.hashCode(array);
	}

	/** Returns the wrapped array. */
	public byte[] getBytes() {
		return array;
	}

	/** Returns the length of the wrapped array. */
	public int getLength() {
		return array.length;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ByteArrayWrapper wrapper && Arrays.equals(array, wrapper.array);
	}

	@Override
	public int hashCode() {
		return hashCode;
	}
}
