package org.solmerio.engine.service.authentication;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.StringIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * This index stores access keys for each user. By using an encrypted index, the
 * access keys are encrypted at rest.
 */
@Index(name = AccessKeyIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.ENCRYPTED })
public class AccessKeyIndex implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "access-keys";

	/** Internal map: <username.toLowerCase, value> */
	private final StringIndex delegate;

	/** Constructor. */
	public AccessKeyIndex(IStore store) {
		// Keys are lower-cased usernames, so "Alice" and "alice" share one entry; every accessor
		// must lower-case the same way.
		delegate = new StringIndex(store);
	}

	/** Same as {@link #getAccessKey(String)}. */
	public String getValue(String username) throws StorageException {
		return getAccessKey(username);
	}

	/** Same as {@link #setAccessKey(String, String)}. */
	public void setValue(String username, String accessKey) throws StorageException {
		setAccessKey(username, accessKey);
	}

	/** Same as {@link #removeAccessKey(String)}. */
	public void removeValue(String username) throws StorageException {
		removeAccessKey(username);
	}

	/** Returns the access-key for the given user (may be null). */
	public String getAccessKey(String username) throws StorageException {
		// Returns null when no key is stored for this user; a null username throws.
		return delegate.getValue(username.toLowerCase());
	}

	/** Sets the access-key for the given user. */
	public void setAccessKey(String username, String accessKey) throws StorageException {
		delegate.setValue(username.toLowerCase(), accessKey);
	}

	/** Removes the access-key for the given user. */
	public void removeAccessKey(String username) throws StorageException {
		delegate.removeValue(username.toLowerCase());
	}

}
