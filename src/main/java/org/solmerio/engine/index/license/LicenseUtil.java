package org.solmerio.engine.index.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;

/** Utility class for {@link License} creation. */
public class LicenseUtil {

	/** Algorithm for secure random. */
	private static final String SECURE_RANDOM_ALGORITHM = "SHA1PRNG";

	/** Algorithm for signature. */
	private static final String SIGNATURE_ALGORITHM = "SHA1withDSA";

	/** Algorithm for keyfactory. */
	private static final String KEY_FACTORY_ALGORITHM = "DSA";

	/**
	 * Returns a new {@link Signature} instance for {@link License} signing or
	 * verification.
	 */
	public static Signature createSignature() throws NoSuchAlgorithmException  {
		// Signing and verification must use the same algorithm. Changing it makes existing license
		// signatures fail to verify.
		return Signature.getInstance(SIGNATURE_ALGORITHM);
	}

	/**
	 * Returns a new {@link KeyFactory} instance for {@link License} related key
	 * operations.
	 */
	public static KeyFactory createKeyFactory() throws NoSuchAlgorithmException  {
		// The key factory and the key pair generator share KEY_FACTORY_ALGORITHM, so generated
		// keys can be decoded by this factory.
		return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
	}

	/** Returns the {@link SecureRandom} algorithm for generating public/private keys */
	public static SecureRandom getSecureRandomAlgorithm() throws NoSuchAlgorithmException {
		// This throws NoSuchAlgorithmException if no installed provider offers SHA1PRNG.
		return SecureRandom.getInstance(SECURE_RANDOM_ALGORITHM);
	}

	/** Returns the {@link KeyPairGenerator} algorithm for {@link License} public/private key pair generation. */
	public static KeyPairGenerator getKeyPairAlgorithm() throws NoSuchAlgorithmException {
		return KeyPairGenerator.getInstance(LicenseUtil.KEY_FACTORY_ALGORITHM);
	}

	/** Write the {@link License} to the given {@link File} {@code licenseFile} */
	public static void writeLicenseToFile(License license, File licenseFile) throws IOException {
		// An existing file is overwritten. The stream is closed even if write throws.
		try (FileOutputStream fos = new FileOutputStream(licenseFile)) {
			license.write(fos);
		}
	}
}
