package org.solmerio.engine.persistence.store.base;

import java.util.Arrays;
import java.util.Comparator;

/** Compares byte arrays lexicographically as unsigned bytes, the key order of all stores. */
public class ByteArrayComparator implements Comparator<byte[]> {

	/** The singleton instance. */
	public static final ByteArrayComparator INSTANCE = new ByteArrayComparator();

	@Override
	public int compare(byte[] a, byte[] b) {
		return Arrays.compareUnsigned(a, b);
	}
}
