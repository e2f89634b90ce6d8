/*
 * Orders strings by walking both at once, comparing each pair of digit runs as whole numbers and
 * other characters one by one; the first difference decides, then fewer characters left, then
 * plain String order.
 */
package org.solmerio.lib.commons.string;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares strings so that runs of digits compare by their numeric value, e.g. "v2" before "v10". The other
 * characters compare as usual.
 */
public class NumbersAwareStringComparator implements Comparator<String>, Serializable {

	private static final long serialVersionUID = 1L;

	/** A shared instance. */
	public static final NumbersAwareStringComparator INSTANCE = new NumbersAwareStringComparator();

	@Override
	public int compare(String first, String second) {
		int i = 0;
		int j = 0;
		while (i < first.length() && j < second.length()) {
			char a = first.charAt(i);
			char b = second.charAt(j);
			if (Character.isDigit(a) && Character.isDigit(b)) {
				int endI = endOfDigits(first, i);
				int endJ = endOfDigits(second, j);
				// BigInteger takes digit runs of any length without overflow, e.g. "v2" against
				// "v10" compares 2 with 10.
				int result = new BigInteger(first.substring(i, endI)).compareTo(new BigInteger(second.substring(j, endJ)));
				if (result != 0) {
					return result;
				}
				i = endI;
				j = endJ;
			} else {
				if (a != b) {
					return Character.compare(a, b);
				}
				i++;
				j++;
			}
		}
		int result = Integer.compare(first.length() - i, second.length() - j);
		if (result != 0) {
			return result;
		}
		// Reached when digit runs tie despite leading zeros: "a007" and "a7" both end with nothing
		// left, so String order puts "a007" first.
		return first.compareTo(second);
	}

	private static int endOfDigits(String string, int start) {
		int end = start;
		while (end < string.length() && Character.isDigit(string.charAt(end))) {
			end++;
		}
		return end;
	}
}
