/*
 * Overrides one named entry of a wrapped credentials provider: lookups for the configured name
 * return the replacement, possibly keeping the stored password, and lookups for any other name
 * fall through to the wrapped provider unchanged. The wrapped provider is queried on every call,
 * even when its result is then discarded.
 */
package com.melnevo.service.accounts;

import java.util.Objects;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * A {@link IExternalCredentialsProvider} that wraps another provider and replaces
 * an existing {@link ExternalCredentials} instance with a (potentially modified) one.
 */
public class ReplacingExternalCredentialsProvider implements IExternalCredentialsProvider {

	private final IExternalCredentialsProvider underlyingExternalCredentialsProvider;
	private final String credentialsName;
	private final ExternalCredentials externalCredentialsReplacement;

	public ReplacingExternalCredentialsProvider(
			IExternalCredentialsProvider underlyingExternalCredentialsProvider,
			String credentialsName,
			ExternalCredentials externalCredentialsReplacement) {
		this.underlyingExternalCredentialsProvider = underlyingExternalCredentialsProvider;
		this.credentialsName = credentialsName;
		this.externalCredentialsReplacement = externalCredentialsReplacement;
		// The name must be non-null and equal to the replacement's own name, so that the
		// replacement is served only under its own name; a null replacement is allowed.
		CCSMAssert.isNotNull(credentialsName);
		CCSMAssert.isTrue(this.externalCredentialsReplacement == null
						|| credentialsName.equals(externalCredentialsReplacement.credentialsName),
				"Replacement must be null or the account names must be equal.");
	}

	@Override
	public ExternalCredentials getExternalCredentials(String credentialsName) throws StorageException {
		ExternalCredentials storedCredentials = underlyingExternalCredentialsProvider
				.getExternalCredentials(credentialsName);

		if (Objects.equals(this.credentialsName, credentialsName)) {
			// A masked password in the replacement means the stored password is kept
			if (externalCredentialsReplacement != null
					&& "_#_mskd_#_".equals(externalCredentialsReplacement.password)
					&& storedCredentials != null) {
				// Builds a new object rather than changing either input: every field comes from
				// the replacement except the password, which is taken from the stored entry.
				return new ExternalCredentials(externalCredentialsReplacement.credentialsName,
						externalCredentialsReplacement.uri, externalCredentialsReplacement.username,
						storedCredentials.password, externalCredentialsReplacement.connectorTypeInfo);
			} else {
				// Reached when the replacement is null, so the name resolves to null and hides any
				// stored entry. It is also reached when the password is not the marker, or when
				// nothing is stored, in which case the marker password is returned as it is.
				return externalCredentialsReplacement;
			}
		} else {
			return storedCredentials;
		}
	}

}
