package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.tfs.IRepositoryRestClient;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitChangeRetriever;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitMergeRequestUpdateTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;

/** Service for receiving Azure DevOps webhooks. */
@Path("api/azure-devops-git/web-hook")
public class AzureDevOpsWebHookService extends GitManagementPlatformWebhookServiceBase {

	/** When a PR's description is updated, the message (in the request body) contains a part that matches this. */
	private static final Pattern PULL_REQUEST_DESCRIPTION_UPDATED_MESSAGE_REGEX = Pattern.compile(
			"^.+updated\\spull\\srequest.+",
			Pattern.DOTALL);

	public AzureDevOpsWebHookService() {
		super(AzureDevOpsGitChangeRetriever.class);
	}

	@POST
	@Operation(summary = "Handles the incoming requests from Azure DevOps Services and Server.", description = "Handles the incoming requests from the Bitbucket on-premise server and processes the request body depending on the event. The events which are handled by the service are 'git.push', 'git.pullrequest.created' and 'git.pullrequest.updated'.", tags = {
			"Voting Connectors" })
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHooks(@RequestBody WebHookPayload payload) {
		try {
			switch (payload.eventType) {
			case "git.push":
				handlePushEvent(payload);
				break;
			case "git.pullrequest.created":
			case "git.pullrequest.updated":
				handlePullRequestEvent(payload);
				break;
			default:
				// Noop
			}
		} catch (StorageException e) {
			throw new BadRequestException(e.getMessage(), e);
		}

		return Response.ok().build();
	}

	/**
	 * Extracts the remote repository information from the given post request's content. Then, it is checked whether
	 * any update triggers are affected by the repository updates. In such an instance, those triggered are scheduled
	 * to be updated in the background.
	 */
	private void handlePushEvent(WebHookPayload payload)
		throws StorageException {

		String repositoryFullName = payload.resource.repository.getProjectName() + "/"
				+ payload.resource.repository.getName();

		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryFullName, serviceInfo.getIndexLayer(), null);
	}

	/**
	 * Extracts merge-request ID and target and source branch names from the given post request's content. Then, it is
	 * checked whether any merge-request update triggers are affected by the post request. In such an instance, those
	 * triggers are scheduled to be updated in the background.
	 */
	private void handlePullRequestEvent(WebHookPayload content) throws StorageException {
		if (PULL_REQUEST_DESCRIPTION_UPDATED_MESSAGE_REGEX.matcher(content.message.text).matches()) {
			// We don't need to update additional triggers/trigger IMRs at this point
			return;
		}

		String repositoryFullName = content.resource.repository.getProjectName() + "/"
				+ content.resource.repository.getName();

		if ("abandoned".equals(content.resource.status)) {
			deleteMergeRequestsFromIndex(new MergeRequestIdentifier(repositoryFullName, content.resource.pullRequestId));
		} else {
			scheduleMergeRequestUpdateTriggers(repositoryFullName, content.resource.pullRequestId,
					AzureDevOpsGitMergeRequestUpdateTrigger.class, null);
		}
	}

	/** Minimal POJO for receiving the webhook content sent by Azure DevOps. */
	public static class WebHookPayload {

		@JsonProperty("eventType")
		private String eventType;

		@JsonProperty("message")
		private Message message;

		@JsonProperty("resource")
		private Resource resource;
	}

	/** Minimal POJO for receiving the webhook content sent by Azure DevOps. */
	private static class Message {
		@JsonProperty("text")
		private String text;
	}

	/** Minimal POJO for receiving the webhook content sent by Azure DevOps. */
	private static class Resource {
		@JsonProperty("repository")
		private IRepositoryRestClient.Repository repository;

		@JsonProperty("pullRequestId")
		private int pullRequestId;

		@JsonProperty("status")
		private @Nullable String status;
	}

}
