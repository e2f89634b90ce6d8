package org.solmerio.engine.index.util;

import net.openhft.hashing.LongHashFunction;

/** Fast non-cryptographic hashing with xxHash (64 bit), e.g. for ETags and content IDs. */
public class XXHashUtils {

	/** The hash function (seed 0). */
	private static final LongHashFunction XX_HASH = LongHashFunction.xx();

	/** Returns the xxHash of the characters of the given string. */
	public static long xxhash64(String content) {
		return XX_HASH.hashChars(content);
	}

	/** Returns the xxHash of the given bytes. */
	public static long xxhash64(byte[] content) {
		return XX_HASH.hashBytes(content);
	}
}
