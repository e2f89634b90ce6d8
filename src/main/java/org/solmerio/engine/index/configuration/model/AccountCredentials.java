package org.solmerio.engine.index.configuration.model;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.persistence.store.StorageException;

/** Reference to the external account whose credentials a connector uses. */
public class AccountCredentials implements Serializable {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Identifier (name) of the external account. */
	private final String accountIdentifier;

	/** Constructor. */
	public AccountCredentials(String accountIdentifier) {
		this.accountIdentifier = accountIdentifier;
	}

	/** Returns {@link #accountIdentifier}. */
	public String getAccountIdentifier() {
		return accountIdentifier;
	}

	/**
	 * Resolves the credentials referenced by the given account identifier, or returns null if
	 * none are stored under it.
	 */
	public static ExternalCredentials createOptionsFromAutoGenerateIdentifier(String accountIdentifier,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		return externalCredentialsIndex.getExternalCredentials(accountIdentifier);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AccountCredentials credentials
				&& Objects.equals(accountIdentifier, credentials.accountIdentifier);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(accountIdentifier);
	}

	@Override
	public String toString() {
		return accountIdentifier;
	}
}
