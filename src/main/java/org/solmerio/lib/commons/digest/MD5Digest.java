package org.solmerio.lib.commons.digest;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.commons.codec.binary.Hex;

/** An MD5 hash value, which can be compared and used as key. */
public final class MD5Digest implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The bytes of the digest. */
	private final byte[] digest;

	/** Creates the digest from the bytes of an MD5 hash. */
	public MD5Digest(byte[] digest) {
		this.digest = digest.clone();
	}

	/** Creates the digest of the data given to the MD5 message digest, which is reset by this. */
	public MD5Digest(MessageDigest md5) {
		this.digest = md5.digest();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MD5Digest && Arrays.equals(digest, ((MD5Digest) other).digest);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(digest);
	}

	/** Returns the digest as lowercase hex string. */
	@Override
	public String toString() {
		return Hex.encodeHexString(digest);
	}
}
