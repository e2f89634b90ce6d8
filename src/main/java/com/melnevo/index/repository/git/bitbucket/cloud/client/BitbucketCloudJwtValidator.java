/*
 * Checks JWT issuers for the Bitbucket Cloud app against the installation index: an issuer is
 * accepted only while an installation is stored under that client key, and the same lookup yields
 * the secret that verifies the signature. Each call reads the index afresh.
 */
package com.melnevo.index.repository.git.bitbucket.cloud.client;

import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.reader.JwtIssuerSharedSecretService;
import com.atlassian.jwt.reader.JwtIssuerValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Accepts the tokens issued for a known installation of the Bitbucket Cloud app (the issuer is the installation's
 * client key) and provides the secret shared with that installation to verify them.
 */
public class BitbucketCloudJwtValidator implements JwtIssuerValidator, JwtIssuerSharedSecretService {

	private final BitbucketCloudInstallationIndex installationIndex;

	/** Constructor. */
	public BitbucketCloudJwtValidator(BitbucketCloudInstallationIndex installationIndex) {
		this.installationIndex = installationIndex;
	}

	@Override
	public boolean isValid(String issuer) {
		try {
			return installationIndex.getInstallation(issuer) != null;
		} catch (StorageException e) {
			// A storage failure rejects the issuer instead of throwing, since this method can only
			// answer yes or no.
			return false;
		}
	}

	@Override
	public String getSharedSecret(String issuer) throws JwtIssuerLacksSharedSecretException, JwtUnknownIssuerException {
		BitbucketInstallation installation;
		try {
			installation = installationIndex.getInstallation(issuer);
		} catch (StorageException e) {
			// The storage failure surfaces as an unknown issuer because only the two JWT
			// exceptions may leave this method, so verification fails.
			throw new JwtUnknownIssuerException("Could not look up the installation " + issuer + ": " + e.getMessage());
		}
		if (installation == null) {
			throw new JwtUnknownIssuerException("Unknown installation " + issuer);
		}
		// An installation stored without a usable secret is refused here, so an empty key never
		// reaches signature checking.
		if (StringUtils.isEmpty(installation.getSharedSecret())) {
			throw new JwtIssuerLacksSharedSecretException("No shared secret for installation " + issuer);
		}
		return installation.getSharedSecret();
	}
}
