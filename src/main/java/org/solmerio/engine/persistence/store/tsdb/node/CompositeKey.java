package org.solmerio.engine.persistence.store.tsdb.node;

import java.util.Comparator;
import java.util.function.IntFunction;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.tsdb.block.util.ByteArraySlice;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Compound key.
 *
 * The primary optimization idea of this is to allow for accessing parts of the
 * key as {@link ByteArraySlice}s where possible (e.g. common prefix of all keys,
 * or intersection between column and table key prefix), so that unnecessary
 * array accesses can be reduced.
 */
public class CompositeKey {

	/**
	 * Comparator which compares two composite keys by comparing ranges of their
	 * prefix and suffix slices directly.
	 */
	public static final Comparator<CompositeKey> COMPARATOR = new Comparator<CompositeKey>() {
		@Override
		public int compare(CompositeKey key1, CompositeKey key2) {
			// Keys read from one node share the same prefix object, so only their suffixes can
			// differ.
			if (key1.prefix == key2.prefix) {
				return compareSuffixes(key1, key2);
			}

			// The overlapping part of both prefixes is compared first.
			int firstLength = Math.min(key1.prefix.getLength(), key2.prefix.getLength());
			if (firstLength > 0) {
				int compareResult = ByteArraySlice.compareSliceRanges(key1.prefix, 0, firstLength, //
						key2.prefix, 0, firstLength);
				if (compareResult != 0) {
					return compareResult;
				}
			}
			if (key1.prefix.getLength() == key2.prefix.getLength()) {
				return compareSuffixes(key1, key2);
			}

			// The remaining bytes of key2's longer prefix are compared against key1's suffix. The
			// other case swaps the arguments and negates the result.
			if (key1.prefix.getLength() < key2.prefix.getLength()) {
				return compareRemainder(key1, key2);
			}

			return -compareRemainder(key2, key1);
		}

		/** Compare the suffixes of the two keys. */
		private static int compareSuffixes(CompositeKey key1, CompositeKey key2) {
			// A null suffix is treated like an empty one.
			if (key1.suffix == null) {
				if (key2.suffix == null || key2.suffix.getLength() == 0) {
					return 0;
				}
				return -1;
			}
			if (key2.suffix == null) {
				if (key1.suffix.getLength() == 0) {
					return 0;
				}
				return +1;
			}

			return ByteArraySlice.COMPARATOR.compare(key1.suffix, key2.suffix);
		}

		/**
		 * Compare the suffix of <em>key1</em> starting at {@link #prefix} length of
		 * <em>key2</em>.
		 */
		private static int compareRemainder(CompositeKey key1, CompositeKey key2) {
			// Key1 ends where key2 still has prefix bytes, so key1 is a proper prefix of key2 and
			// sorts first.
			if (key1.suffix == null) {
				return -1;
			}

			// This is the number of bytes of key2's prefix beyond key1's prefix, capped by key1's
			// suffix. For example, key1 has prefix 2 and suffix 5 and key2 has prefix 4:
			// suffix1[0..2) is compared with prefix2[2..4).
			int comparisonLength = Math.min(key2.prefix.getLength() - key1.prefix.getLength(), //
					key1.suffix.getLength());
			int comparisonResult = ByteArraySlice.compareSliceRanges(key1.suffix, 0, //
					comparisonLength, key2.prefix, key1.prefix.getLength(), comparisonLength);
			if (comparisonResult != 0) {
				return comparisonResult;
			}

			// Key1's bytes are used up with no difference, so key1 is either equal to key2 or
			// shorter.
			if (comparisonLength == key1.suffix.getLength()) {
				if (key1.getLength() == key2.getLength()) {
					return 0;
				}
				return -1;
			}
			// Key2 has no bytes left while key1 still has some.
			if (key2.suffix == null) {
				return 1;
			}

			// Here startOffset equals key2's prefix length, so key2's suffix is read from 0. In
			// the example above it is 4, and key1's suffix is read from 2.
			int startOffset = key1.prefix.getLength() + comparisonLength;
			return ByteArraySlice.compareSliceRanges(//
					key1.suffix, startOffset - key1.prefix.getLength(), //
					key1.getLength() - startOffset, //
					key2.suffix, startOffset - key2.prefix.getLength(), //
					key2.getLength() - startOffset);
		}
	};

	/** Key prefix. */
	private final ByteArraySlice prefix;

	/** Key suffix. */
	private final @Nullable ByteArraySlice suffix;

	/** Constructor (with empty suffix). */
	public CompositeKey(ByteArraySlice key) {
		// A null suffix means the key consists of the prefix alone.
		this(key, null);
	}

	/** Constructor. */
	public CompositeKey(ByteArraySlice prefix, @Nullable ByteArraySlice suffix) {
		this.prefix = prefix;
		this.suffix = suffix;
	}

	// #region Attributes and access

	/**
	 * Returns the common prefix length of the two keys. Note that this compares
	 * both prefix <em>and</em> suffix.
	 */
	public static int getCommonPrefixLength(CompositeKey key1, CompositeKey key2) {
		if (key1 == key2) {
			return key1.getLength();
		}

		if (key1.prefix == key2.prefix) {
			if (key1.suffix == null || key2.suffix == null) {
				return key1.prefix.getLength();
			}
			// A shared prefix object needs no comparison, so only the suffixes are scanned.
			return key1.prefix.getLength() + ByteArraySlice.getCommonPrefixLength(key1.suffix, key2.suffix);
		}

		int minLength = Math.min(key1.getLength(), key2.getLength());
		for (int i = 0; i < minLength; ++i) {
			if (key1.getByte(i) != key2.getByte(i)) {
				return i; // NOSONAR
			}
		}
		return minLength; // NOSONAR
	}

	/** Retrieves the byte at the specified index. */
	private byte getByte(int index) {
		int prefixLength = prefix.getLength();
		// Indexes past the prefix are served by the suffix. Without a suffix, every index goes to
		// the prefix.
		if (suffix != null && index >= prefixLength) {
			return suffix.getByte(index - prefixLength);
		}
		return prefix.getByte(index);
	}

	/** Returns the length. */
	public int getLength() {
		if (suffix == null) {
			return prefix.getLength();
		}
		return prefix.getLength() + suffix.getLength();
	}

	/**
	 * Copies the specified number of bytes into the target slice.
	 *
	 * @param startOffset  The start offset.
	 * @param length       The number of bytes to be copied.
	 * @param targetSlice  The target slice.
	 * @param targetOffset The offset in the target slice above which to copy the
	 *                     bytes.
	 * @return the number of bytes copied.
	 */
	public int copyToSlice(int startOffset, int length, ByteArraySlice targetSlice, int targetOffset) {
		// The whole range must lie inside the key, so the suffix copy never reads past its end.
		if (startOffset + length > getLength()) {
			throw new AssertionError("Attempted to copy a region " //
					+ "(start = " + startOffset + ", length = " + length //
					+ ") from a composite key of length " + getLength());
		}

		int remainingLength = length;

		// A range may start in the prefix and continue into the suffix. The offsets are advanced
		// so the suffix part lands right after the prefix bytes.
		if (startOffset < prefix.getLength()) {
			int prefixCopyLength = Math.min(length, prefix.getLength() - startOffset);
			prefix.copyRangeToSlice(startOffset, prefixCopyLength, targetSlice, targetOffset);

			remainingLength -= prefixCopyLength;
			startOffset += prefixCopyLength;
			targetOffset += prefixCopyLength;
		}

		if (remainingLength > 0 && suffix != null) {
			suffix.copyRangeToSlice(startOffset - prefix.getLength(), remainingLength, targetSlice, targetOffset);
		}

		return length;
	}

	/** Returns the key as a byte array. */
	public byte[] toBytes() {
		if (suffix == null || suffix.getLength() == 0) {
			return prefix.toNewArray();
		}
		if (prefix.getLength() == 0) {
			return suffix.toNewArray();
		}
		byte[] result = new byte[prefix.getLength() + suffix.getLength()];
		prefix.copyToArray(result, 0);
		suffix.copyToArray(result, prefix.getLength());
		return result;
	}

	/**
	 * Returns a slice representation of the key. Note that if possible, this
	 * allows direct access to the key-prefix slice.
	 */
	public ByteArraySlice toSlice() {
		if (suffix == null || suffix.getLength() == 0) {
			// This returns the prefix or suffix slice object itself. A new array is built only
			// when both parts are non-empty.
			return prefix;
		}
		if (prefix.getLength() == 0) {
			return suffix;
		}
		return new ByteArraySlice(toBytes());
	}

	/**
	 * Returns the key prefix up to the specified length. Note that if possible,
	 * the returned object will directly reference this object's arrays.
	 */
	public CompositeKey getKeyPrefix(int length) {
		// The result carries only prefix bytes and no suffix.
		if (length == prefix.getLength()) {
			return new CompositeKey(prefix);
		}

		if (length < prefix.getLength()) {
			return new CompositeKey(prefix.subSlice(0, length));
		}

		int ownLength = checkAndReturnOwnLength(length);

		if (length == ownLength || suffix == null) {
			return this;
		}

		// For example, with prefix length 4 and a requested length of 6, the result is the whole
		// prefix plus the first 2 suffix bytes.
		return new CompositeKey(prefix, suffix.subSlice(0, length - prefix.getLength()));
	}

	/** Check and return own length. */
	private int checkAndReturnOwnLength(int requiredLength) {
		int ownLength = getLength();
		if (requiredLength > ownLength) {
			throw new AssertionError("Required length " + requiredLength + ", but own length only " + ownLength);
		}
		return ownLength;
	}

	/**
	 * Returns the trailing part of the key with the given length. Note that if
	 * possible, the returned object will directly reference this object's arrays.
	 */
	public CompositeKey getKeySuffix(int length) {
		int ownLength = checkAndReturnOwnLength(length);

		if (ownLength == length) {
			return this;
		}

		// Without suffix bytes, the trailing bytes all come from the prefix.
		if (suffix == null || suffix.getLength() == 0) {
			return new CompositeKey(//
					prefix.subSlice(prefix.getLength() - length, length));
		}

		if (length == suffix.getLength()) {
			return new CompositeKey(suffix);
		}

		if (length < suffix.getLength()) {
			return new CompositeKey(//
					suffix.subSlice(suffix.getLength() - length, length));
		}

		// For example, with prefix 4, suffix 3 and length 5, the result is the last 2 prefix bytes
		// plus the whole suffix.
		int prefixLength = length - suffix.getLength();
		return new CompositeKey(//
				prefix.subSlice(prefix.getLength() - prefixLength, prefixLength), //
				suffix);
	}

	// #endregion

	// #region Other operations

	/**
	 * Finds the specified key.
	 *
	 * @param key
	 *            the key to search for.
	 * @param size
	 *            the number of elements to search in.
	 * @param accessor
	 *            accesses the keys at the specified indices
	 * @return
	 *         <ul>
	 *         <li>If the key is found, it returns the key position</li>
	 *         <li>If the key is not found, it returns <code>-insertion point - 1</code></li>
	 *         </ul>
	 */
	public static int findKey(CompositeKey key, int size, IntFunction<CompositeKey> accessor) {
		// The keys returned by accessor must be sorted by COMPARATOR for the search result to
		// hold.
		return CollectionUtils.binarySearch(key, size, accessor, COMPARATOR);
	}

	/** Returns the first byte. */
	public byte getFirstByte() {
		if (prefix.getLength() == 0 && suffix != null) {
			return suffix.getByte(0);
		}
		return prefix.getByte(0);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		String suffixString = "";
		if (suffix != null) {
			suffixString = StringUtils.encodeAsHex(suffix.toNewArray());
		}
		// The bar separates the hex of the prefix and the suffix. A null suffix prints nothing
		// after it.
		return StringUtils.encodeAsHex(prefix.toNewArray()) + "|" + suffixString;
	}

	/** Check whether we have a prefix. */
	public boolean hasPrefix(ByteArraySlice prefix) {
		int prefixLength = prefix.getLength();
		// A candidate prefix longer than this key can never match.
		if (prefixLength > getLength()) {
			return false;
		}

		for (int i = 0; i < prefixLength; i++) {
			if (prefix.getByte(i) != getByte(i)) {
				return false;
			}
		}

		return true;
	}

	// #endregion
}
