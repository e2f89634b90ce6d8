/*
 * Lets a user with delete permission on a project force Gerrit votes to be sent again for open
 * changes. The endpoint finds the project's Gerrit connectors and skips those with findings, test
 * gap and commit alert voting all disabled. For each other connector it loads the account
 * credentials and asks Gerrit for open changes after the connector's start revision date. It then
 * schedules an upload job for each change whose revision lies on a Gerrit branch. The returned
 * strings mix one entry per scheduled change with skip messages.
 */
package com.melnevo.service.gerrit;

import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.gerrit.GerritAnalysisResultUploadTrigger;
import com.melnevo.index.repository.git.gerrit.GerritFindingBlacklistTrigger;
import com.melnevo.index.repository.git.gerrit.GerritRestClient;
import com.melnevo.index.repository.git.gerrit.GerritUtils;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;
import com.melnevo.index.repository.git.gerrit.data.RevisionInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.ServerErrorException;
import jakarta.ws.rs.core.Response;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Offers a way to resend the scores to all open Gerrit changes and their newest patchsets. */
@Path("api/projects/{project}/revote/gerrit")
public class GerritRevoteService extends ApiBase {

	/**
	 * Logs skipped changes, branches without a usable commit and missing credentials.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Requests open changes and then schedules a reanalysis of each newest patchset.
	 */
	@POST
	@Operation(summary = "Revote on open Gerrit issues", description = "Revotes on all open Gerrit issues in the project. "
			+ "This can be used in case URLs have changed, e.g., in case findings IDs have changed due to a breaking change. "
			+ "Returns the list of changes voted on.", responses = {
			@ApiResponse(responseCode = "400", description = "No Gerrit connector is configured for the project or the configured start revision is an invalid date"),
			@ApiResponse(responseCode = "502", description = "Retrieving open changes from Gerrit failed") }, tags = {
					"Debugging", "Findings", "Voting Connectors" })
	@RequiresProjectPermission(EProjectPermission.DELETE)
	public List<String> revoteOnProject() throws StorageException {
		// Holds both scheduled-change entries and skip messages, so the caller also sees which
		// connectors were passed over.
		List<String> votedChanges = new ArrayList<>();
		List<ConnectorConfiguration> gerritConnectors = GerritFindingBlacklistTrigger.getGerritConnectors(
				openProjectIndex(MetaIndex.class, null));
		// A project without any Gerrit connector is a configuration problem on the client side,
		// reported as 400 with the project's public id.
		if (gerritConnectors.isEmpty()) {
			throw new BadRequestException("No Gerrit connector configured for project " + serviceInfo.getPrimaryPublicId());
		}

		for (ConnectorConfiguration connectorConfiguration : gerritConnectors) {

			// We double-check that connector supports voting
			if (!CommitVotingTriggerBase.isFindingsIntegrationEnabled(connectorConfiguration)
					&& !CommitVotingTriggerBase.isTestGapIntegrationEnabled(connectorConfiguration)
					&& !CommitVotingTriggerBase.isCommitAlertsIntegrationEnabled(connectorConfiguration)) {
				votedChanges.add("Voting disabled for Gerrit Connector '" + connectorConfiguration.getIdentifier() + "'. Skipping.");
			} else {
				// A bad start revision or a failed Gerrit query in any connector throws out of the
				// loop, so entries already collected for earlier connectors are not returned.
				votedChanges.addAll(revoteChangesVisibleToConnector(connectorConfiguration));
			}
		}
		return votedChanges;
	}

	/**
	 * Queries and reanalyses all open changes in Gerrit that are visible for the used user account from the given
	 * connector configuration.
	 */
	private List<String> revoteChangesVisibleToConnector(ConnectorConfiguration gerritConnector)
			throws StorageException, BadRequestException {
		Optional<ExternalCredentials> accountCredentialsOption = GerritAnalysisResultUploadTrigger
				.getGerritAccountCredentials(gerritConnector, serviceInfo.getIndexLayer());
		// Missing credentials skip only this connector; the message is logged and also returned as
		// the connector's single result entry.
		if (accountCredentialsOption.isEmpty()) {
			String errorMessage = "Could not found account credentials used in connector: " + gerritConnector + ". Skipping.";
			LOGGER.error(errorMessage);
			return Collections.singletonList(errorMessage);
		}
		ExternalCredentials externalCredentials = accountCredentialsOption.get();
		// The three indexes are opened once per connector and shared by all of its open changes.
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		RepositoryRevisionIndex revIndex = openProjectIndex(RepositoryRevisionIndex.class, null);

		// This call throws 400 for an unparseable start revision or 502 when Gerrit cannot be
		// queried.
		List<ChangeInfo> openChanges = retrieveOpenChanges(gerritConnector,
				createGerritRestClient(gerritConnector, externalCredentials));
		return revoteOpenChanges(commitDescriptorIndex, repositoryLogIndex, revIndex, openChanges);
	}

	/** Schedule an (upload-)job on each of the commits */
	private List<String> revoteOpenChanges(CommitDescriptorIndex commitDescriptorIndex,
										   RepositoryLogIndex repositoryLogIndex,
										   RepositoryRevisionIndex revIndex, List<ChangeInfo> openChanges) throws StorageException {
		List<String> votedIssues = new ArrayList<>();
		for (ChangeInfo changeInfo : openChanges) {
			// Changes without any revision have nothing to vote on and are skipped without a log
			// entry.
			if (changeInfo.getRevisions().isEmpty()) {
				continue;
			}
			// Only the first entry the revisions map iterates is used; its key is the revision id
			// looked up in the index, and its value supplies the patchset number.
			Map.Entry<String, RevisionInfo> revEntry = changeInfo.getRevisions().entrySet().iterator().next();
			Optional<CommitDescriptor> commit = revIndex.getFirstCommit(revEntry.getKey());
			// The revision must be known to the revision index and lie on a branch that
			// GerritUtils accepts as a Gerrit branch; otherwise the change is only logged as a
			// warning.
			if (!commit.isEmpty() && GerritUtils.isGerritBranch(commit.get().getBranchName())) {
				String branchName = commit.get().getBranchName();
				// The job is not scheduled on the revision itself but on the commit that
				// getLastRealCommitOnBranch selects from all commits recorded for that branch; if
				// none qualifies, the change is skipped.
				Optional<ParentedCommitDescriptor> schedulingCommit = GerritUtils
						.getLastRealCommitOnBranch(commitDescriptorIndex.getCommitsForBranch(branchName), repositoryLogIndex);
				if (schedulingCommit.isEmpty()) {
					LOGGER.error("Could not find viable commit on branch of: " + branchName);
					continue;
				}
				// Scheduling a GerritAnalysisResultUploadTrigger job for this project at that
				// commit is what resends the vote; the reason text marks it as user-forced.
				SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), new JobDescriptor(serviceInfo.getInternalId(),
						serviceInfo.getPrimaryPublicId(), GerritAnalysisResultUploadTrigger.class, schedulingCommit.get(),
						"Forced revote by user."));
				// For example, branch "b", revision "r" and patchset 3 give the entry "b:r -
				// Patchset 3".
				votedIssues
						.add(branchName + ":" + revEntry.getKey() + " - Patchset " + revEntry.getValue().getNumber());
			} else {
				LOGGER.warn("Found open change whose most recent commit is not a Gerrit branch in Melnevo: "
						+ revEntry.getKey() + ". Skipping...");
			}
		}
		return votedIssues;
	}

	/**
	 * Builds the REST client from the stored credentials' URI, username and password, with an
	 * empty list and the authentication mode that the upload trigger derives from the connector.
	 */
	private static GerritRestClient createGerritRestClient(ConnectorConfiguration gerritConnector,
														   ExternalCredentials externalCredentials) {
		return new GerritRestClient(externalCredentials.uri, externalCredentials.username,
				externalCredentials.password, Collections.emptyList(),
				360,
				GerritAnalysisResultUploadTrigger.getRestClientAuthenticationMode(gerritConnector));
	}

	private static List<ChangeInfo> retrieveOpenChanges(ConnectorConfiguration gerritConnector, GerritRestClient client)
			throws BadRequestException {
		// The "Start revision" option must parse as a date. Its epoch seconds bound the
		// open-change query for the connector's "Project Name".
		String startRevision = gerritConnector.getOptionValue("Start revision");

		Optional<ZonedDateTime> startDate = ConnectorUtils.parseDate(startRevision);

		// An unparseable value stops the whole request with 400, naming the connector and the
		// offending value.
		if (startDate.isEmpty()) {
			throw new BadRequestException("Connector " + gerritConnector.getIdentifier() +
					" has a startRevision that cannot be parsed to date: " + startRevision);
		}
		try {
			return client.getOpenChangesAfter(gerritConnector.getOptionValue("Project Name"),
					startDate.get().toEpochSecond());
		} catch (ServiceCallException e) {
			// Gerrit call failures become 502 Bad Gateway, keeping the original exception as the
			// cause.
			throw new ServerErrorException(
					"Could not query open changes for connector " + gerritConnector.getIdentifier(),
					Response.Status.BAD_GATEWAY, e);
		}
	}

}
