/*
 * Resolves the credentials a repository connector needs by looking up its optional account
 * identifier parameter in a global credentials index that it only reads. The instance method wraps
 * the static lookup and turns both a missing entry and a storage failure into a
 * RepositoryException, while the static variant returns an Optional for callers that hold their
 * own index.
 */
package org.solmerio.engine.index.repository.base;

import java.util.Optional;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * An extension of {@link RepositoryConnectorBase} where a repository credential is required for access.
 */
public abstract class AccountBasedRepositoryConnectorBase extends RepositoryConnectorBase {

	/** Identifier for account information in {@link ExternalCredentialsIndex}. */
	@StepParameter(value = "account-identifier", optional = true)
	protected String accountIdentifier;

	/**
	 * The static lookup dereferences this index, so it must be set before getExternalCredentials
	 * is called.
	 */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	public ExternalCredentialsIndex externalCredentialsIndex;

	/** Fetches credentials from the {@link #externalCredentialsIndex}. */
	public ExternalCredentials getExternalCredentials() throws RepositoryException {
		try {
			Optional<ExternalCredentials> externalCredentials = getExternalCredentials(accountIdentifier,
					externalCredentialsIndex);
			// A null answer from the index becomes an empty Optional, which is reported here as a
			// missing account.
			return externalCredentials
					.orElseThrow(() -> new RepositoryException("Account doesn't exist: " + accountIdentifier));
		} catch (StorageException e) {
			// Storage failures are rethrown as RepositoryException with the original cause kept.
			throw new RepositoryException("Failed to read external accounts: " + accountIdentifier, e);
		}
	}

	/** Fetches credentials from the {@link #externalCredentialsIndex}. */
	public static Optional<ExternalCredentials> getExternalCredentials(String accountIdentifier,
			ExternalCredentialsIndex externalCredentialsIndex) throws StorageException {
		return Optional.ofNullable(externalCredentialsIndex.getExternalCredentials(accountIdentifier));
	}
}
