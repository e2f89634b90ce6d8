package org.solmerio.engine.service.authentication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Authenticator using a hashed, stored password.
 * 
 * Format: HashedStored:Hash_Salt_Iterations (PBKDF2), or HashedStored:Hash_Salt (a single SHA-512 round) for
 * passwords stored before.
 */
public class HashedStoredPasswordAuthenticator extends AuthenticatorBase {

	/** Identifier of this authenticator */
	public static final String AUTHENTICATOR_NAME = "HashedStored";

	/** Digest used for hashes */
	private static MessageDigest digest;

	/** Separator between the hashed password and the salt. */
	private static final String SALT_SEPARATOR = "_";

	/** Length of the salt in bytes. */
	private static final int SALT_LENGTH = 32;

	/** Iterations of the PBKDF2 hash of new passwords. */
	private static final int HASH_ITERATIONS = 210_000;

	/** Random number generator used for salting. */
	private static Random saltGenerator;

	/** {@inheritDoc} */
	@Override
	public String getAuthenticatorIdentifier() {
		return AUTHENTICATOR_NAME;
	}

	/** {@inheritDoc} */
	@Override
	public boolean authenticate(User user, byte[] password, String authentication, ServerOptionIndex optionIndex) {
		String[] authenticationParts = authentication.split(SALT_SEPARATOR);
		if (authenticationParts.length == 3) {
			return authenticationParts[0].equals(getHashedPasswort(password, authenticationParts[1],
					Integer.parseInt(authenticationParts[2])));
		}
		if (authenticationParts.length == 2) {
			String hash = authenticationParts[0];
			String hashedPassword = getHashedPasswort(password, authenticationParts[1], 0);
			return hash.equals(hashedPassword);
		}
		// Hashes stored without a salt are compared unsalted.
		return authentication.equals(hash(password, null));
	}

	/**
	 * Takes a password, a salt and the iterations of its PBKDF2 hash (0 for a single SHA-512 round) and returns the
	 * hashed password. The password is automatically cleared afterward.
	 */
	private static String getHashedPasswort(byte[] password, String salt, int iterations) {
		String hashedPassword = iterations == 0 ? hash(password, salt) : stretchedHash(password, salt, iterations);
		Arrays.fill(password, (byte) 0);
		return hashedPassword;
	}

	/**
	 * Creates a hash (including the given salt) for the given byte sequence.
	 */
	public static synchronized String hash(byte[] password, String salt) {
		if (digest == null) {
			try {
				digest = MessageDigest.getInstance("SHA-512");
			} catch (NoSuchAlgorithmException e) {
				throw new AssertionError("Each Java should come with SHA-512 installed!");
			}
		}

		digest.reset();
		digest.update(password);
		if (!StringUtils.isEmpty(salt)) {
			digest.update(StringUtils.stringToBytes(salt));
		}

		return StringUtils.encodeAsHex(digest.digest());
	}

	/** Creates a PBKDF2 hash with the given salt and iterations for the given byte sequence. */
	private static String stretchedHash(byte[] password, String salt, int iterations) {
		PBEKeySpec keySpec = new PBEKeySpec(new String(password, StandardCharsets.UTF_8).toCharArray(),
				StringUtils.stringToBytes(salt), iterations, 512);
		try {
			return StringUtils.encodeAsHex(
					SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512").generateSecret(keySpec).getEncoded());
		} catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			throw new AssertionError("Each Java should come with PBKDF2WithHmacSHA512 installed!", e);
		} finally {
			keySpec.clearPassword();
		}
	}

	/** Hashed-Stored allows changing passwords, it's only a form of storage. */
	@Override
	public boolean allowsPasswordChanges() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean allowsSwitching() {
		return true;
	}

	/**
	 * Creates and returns a new salt.
	 */
	public static synchronized String generateSalt(int length) {
		if (saltGenerator == null) {
			saltGenerator = new SecureRandom();
		}

		byte[] saltBytes = new byte[length];
		saltGenerator.nextBytes(saltBytes);
		return StringUtils.encodeAsHex(saltBytes);
	}

	/** {@inheritDoc} */
	@Override
	public String generateNewAuthenticator(byte[] newPassword) {
		String salt = generateSalt(SALT_LENGTH);
		String hash = getHashedPasswort(newPassword, salt, HASH_ITERATIONS);

		return getAuthenticatorIdentifier() + ":" + hash + SALT_SEPARATOR + salt + SALT_SEPARATOR + HASH_ITERATIONS;
	}

	/** Removes the authenticator parameters since they contain internal hashes. */
	@Override
	public String sanitizeAuthenticator(String authenticationParameters) {
		return "anonymized";
	}
}
