package org.solmerio.lib.commons.digest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.apache.commons.codec.digest.DigestUtils;

/** Creates message digests (hashes) as lowercase hex strings. Strings are hashed in their UTF-8 encoding. */
public class Digester {

	/** Returns a new MD5 message digest. */
	public static MessageDigest getMD5() {
		return DigestUtils.getMd5Digest();
	}

	/** Returns the MD5 digest of the given string. */
	public static String createMD5Digest(String data) {
		return createMD5Digest(data.getBytes(StandardCharsets.UTF_8));
	}

	/** Returns the MD5 digest of the given data. */
	public static String createMD5Digest(byte[] data) {
		return DigestUtils.md5Hex(data);
	}

	/** Returns the SHA-256 digest of the given string. */
	public static String createSHA256Digest(String data) {
		return DigestUtils.sha256Hex(data.getBytes(StandardCharsets.UTF_8));
	}
}
