package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;

import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Uploads the analysis results of a Gerrit patch set to Gerrit as a vote. The upload itself is left to the Gerrit
 * connector; this class provides the account and authentication of a Gerrit connector.
 */
public abstract class GerritAnalysisResultUploadTrigger extends CommitVotingTriggerBase {

	/** Option of the connector naming its account (external credentials). */
	public static final String ACCOUNT_OPTION = "Account";

	/** Option of the connector choosing the authentication at Gerrit. */
	public static final String AUTHENTICATION_MODE_OPTION = "Authentication mode";

	/** Returns the credentials of the account the connector uses, if they exist. */
	public static Optional<ExternalCredentials> getGerritAccountCredentials(ConnectorConfiguration connector,
			IndexLayer indexLayer) throws StorageException {
		String account = connector.getOptionValue(ACCOUNT_OPTION);
		if (account == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class).getExternalCredentials(account));
	}

	/** Returns how the connector authenticates at Gerrit (basic authentication unless configured otherwise). */
	public static GerritRestClient.EAuthenticationMode getRestClientAuthenticationMode(
			ConnectorConfiguration connector) {
		String mode = connector.getOptionValue(AUTHENTICATION_MODE_OPTION);
		if (mode == null) {
			return GerritRestClient.EAuthenticationMode.BASIC;
		}
		return GerritRestClient.EAuthenticationMode.valueOf(mode.trim().toUpperCase());
	}
}
