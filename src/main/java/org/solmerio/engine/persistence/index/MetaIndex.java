package org.solmerio.engine.persistence.index;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Optional;

import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index for meta data of a storage system (project or global). Objects are stored (serialized) under the name of
 * their class, so there is at most one value per class; plain strings and longs are stored under free keys. The index
 * schema of a storage system is kept here as well.
 */
@Index(name = MetaIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class MetaIndex extends IndexBase implements IProjectIndex, IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "_meta";

	/** Key of the salt used for pseudonymizing user names. */
	private static final String USER_PSEUDONYMIZATION_SALT_KEY = "user-pseudonymization-salt";

	/** Length of the salt in bytes. */
	private static final int SALT_LENGTH = 16;

	/** Constructor. */
	public MetaIndex(IStore store) {
		super(store);
	}

	/** Returns the value stored for the given class or <code>null</code>. */
	public <T extends Serializable> T getValue(Class<T> clazz) throws StorageException {
		byte[] value = store.getWithString(clazz.getName());
		if (value == null) {
			return null;
		}
		return StorageUtils.deserialize(value);
	}

	/** Stores the value as the one for the given class. */
	public void setValue(Serializable value, Class<?> clazz) throws StorageException {
		store.putWithString(clazz.getName(), StorageUtils.serialize(value));
	}

	/** Returns the string stored under the key or <code>null</code>. */
	public String getStringValue(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return null;
		}
		return StringUtils.bytesToString(value);
	}

	/** Stores a string under the key. */
	public void setStringValue(String key, String value) throws StorageException {
		store.putWithString(key, StringUtils.stringToBytes(value));
	}

	/** Returns the long stored under the key. */
	public Optional<Long> getLongValue(String key) throws StorageException {
		byte[] value = store.getWithString(key);
		if (value == null) {
			return Optional.empty();
		}
		return Optional.of(ByteArrayUtils.byteArrayToLong(value));
	}

	/** Stores a long under the key. */
	public void setLongValue(String key, long value) throws StorageException {
		store.putWithString(key, ByteArrayUtils.longToByteArray(value));
	}

	/**
	 * Returns the salt used for pseudonymizing user names in logs. It is created randomly on first use and kept, so
	 * the pseudonyms stay stable.
	 */
	public synchronized String getUserPseudonymizationSalt() throws StorageException {
		String salt = getStringValue(USER_PSEUDONYMIZATION_SALT_KEY);
		if (salt == null) {
			byte[] randomBytes = new byte[SALT_LENGTH];
			new SecureRandom().nextBytes(randomBytes);
			salt = HexFormat.of().formatHex(randomBytes);
			setStringValue(USER_PSEUDONYMIZATION_SALT_KEY, salt);
		}
		return salt;
	}

	/** Returns the key of the link template for commits of the given connector. */
	public static String makeExternalLinkTemplateForCommitKey(String connectorIdentifier) {
		return "external-link-template-commit-" + connectorIdentifier;
	}

	/** Returns the key of the link template for commits in merge requests of the given connector. */
	public static String makeExternalLinkTemplateForCommitInMergeRequestKey(String connectorIdentifier) {
		return "external-link-template-commit-in-merge-request-" + connectorIdentifier;
	}
}
