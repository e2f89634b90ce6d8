package org.solmerio.engine.index.accounts;

import org.solmerio.engine.persistence.store.StorageException;

/** Provides {@link ExternalCredentials} by their name. */
public interface IExternalCredentialsProvider {

	/** Returns the credentials with the given name or null if there are none. */
	ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException;
}
