package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;

import com.melnevo.index.merge_request.voting.VotingRecord;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Uploads the analysis results of a Gerrit patch set (the trigger's commit, on the branch named by the patch set's
 * ref) to Gerrit as a review: the label "Code-Review" +1 if the patch set adds no findings, else -1, through each of
 * the project's Gerrit connectors that votes.
 */
public class GerritAnalysisResultUploadTrigger extends CommitVotingTriggerBase {

	/** Option of the connector naming its account (external credentials). */
	public static final String ACCOUNT_OPTION = "Account";

	/** Option of the connector choosing the authentication at Gerrit. */
	public static final String AUTHENTICATION_MODE_OPTION = "Authentication mode";

	/** Votes on the patch sets of changes only, not on the project's other commits. */
	@Override
	public void execute() throws Exception {
		if (GerritUtils.isGerritBranch(jobDescriptor.getSchedulingCommit().getBranchName())) {
			super.execute();
		}
	}

	@Override
	protected void vote(VotingRecord record, List<TrackedFinding> addedFindings) throws Exception {
		// refs/changes/<last two digits>/<change>/<patch set>
		String[] ref = record.getCommit().getBranchName().split("/");
		CCSMAssert.isTrue(GerritUtils.isGerritBranch(record.getCommit().getBranchName()) && ref.length == 5,
				"Not a Gerrit patch set: " + record.getCommit());
		int score = record.getState() == VotingRecord.EVotingState.POSITIVE ? 1 : -1;
		String message = "Melnevo: the patch set adds " + addedFindings.size() + " findings.";
		for (ConnectorConfiguration connector : GerritFindingBlacklistTrigger.getGerritConnectors(indexLayer
				.openNonCommitResolvingProjectStorageSystem(jobDescriptor.getInternalProjectId())
				.openProjectIndex(MetaIndex.class, null))) {
			Optional<ExternalCredentials> credentials = getGerritAccountCredentials(connector, indexLayer);
			if (credentials.isPresent() && (isFindingsIntegrationEnabled(connector)
					|| isTestGapIntegrationEnabled(connector) || isCommitAlertsIntegrationEnabled(connector))) {
				new GerritRestClient(credentials.get().uri, credentials.get().username, credentials.get().password,
						List.of(), 360, getRestClientAuthenticationMode(connector))
						.setReview(ref[3], ref[4], message, "Code-Review", score);
			}
		}
	}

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
