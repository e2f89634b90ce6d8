package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.gitlab.GitLabChangeRetriever;
import com.melnevo.index.repository.git.gitlab.GitLabMergeRequestUpdateTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service collecting the voting relevant events ('Push Hook'/'Merge Request Hook')
 * from Gitlab. It then automatically starts the
 * {@link GitLabMergeRequestUpdateTrigger} for the updated merge
 * request. Also schedules the triggers affected by pushes to the
 * repository.
 */
@Path("api/gitlab/web-hook")
public class GitLabWebHookService extends GitManagementPlatformWebhookServiceBase {

	public GitLabWebHookService() {
		super(GitLabChangeRetriever.class);
	}

	/**
	 * Gets the type of the event from the 'X-Gitlab-Event' header.
	 * Handles the events 'Push Hook' and 'Merge Request Hook'.
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the GitLab server.",
			description = "Handles the incoming requests from the GitLab server and processes the request body depending on the event. The " +
					"events which are handled by the service are 'Push Hook' and 'Merge Request Hook'.",
			tags = {"Voting Connectors"})
	@Consumes("application/json")
	@RequiresNoLogin
	public Response processWebHook(@HeaderParam("X-Gitlab-Event") String event,
								   @RequestBody byte[] requestBody) throws StorageException {
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		}

		String queryContent = StringUtils.bytesToString(requestBody);

		switch (event) {
			case "Push Hook":
				handlePushEvent(queryContent);
				break;

			case "Merge Request Hook":
				handleMergeRequestEvent(queryContent);
				break;

			default:
				// Ignore all other events
				break;
		}
		return Response.ok().build();
	}

	private void handlePushEvent(String content) throws StorageException, BadRequestException {
		GitLabPushEvent pushEvent;
		try {
			pushEvent = JsonUtils.deserializeFromJsonWithNullCheck(content, GitLabPushEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(
				pushEvent.repository.gitHttpUrl, getIndexLayer(), null
		);
	}

	private void handleMergeRequestEvent(String content) throws StorageException, BadRequestException {
		GitLabMergeRequestEvent mergeRequestEvent;
		try {
			mergeRequestEvent = JsonUtils.deserializeFromJsonWithNullCheck(content, GitLabMergeRequestEvent.class);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
		}

		scheduleMergeRequestUpdateTriggers(
				mergeRequestEvent.project.gitHttpUrl,
				mergeRequestEvent.project.pathWithNamespace,
				mergeRequestEvent.objectAttributes.iid,
				GitLabMergeRequestUpdateTrigger.class,
				null
		);
	}

	/**
	 * Represents the body of the request for the Push Hook. Only contains properties currently necessary
	 * and used internally.
	 */
	private static class GitLabPushEvent {
		@JsonProperty("project")
		private GitLabProject project;

		@JsonProperty("repository")
		private GitLabRepository repository;
	}

	/**
	 * Represents the body of the 'repository' property from the Push Hook.
	 * Only contains properties currently necessary and used internally.
	 */
	private static class GitLabRepository {
		@JsonProperty("git_http_url")
		private String gitHttpUrl;
	}

	/**
	 * Represents the body of the request for the merge request webhook. Only contains properties
	 * currently necessary and used internally.
	 */
	private static class GitLabMergeRequestEvent {

		@JsonProperty("object_attributes")
		private GitLabObjectAttributes objectAttributes;

		@JsonProperty("project")
		private GitLabProject project;
	}

	/**
	 * Represents the body of 'project' property from the webhook.
	 * Only contains properties currently necessary and used internally.
	 */
	private static class GitLabProject {
		@JsonProperty("path_with_namespace")
		private String pathWithNamespace;

		@JsonProperty("git_http_url")
		private String gitHttpUrl;
	}

	/**
	 * Represents the body of 'object_attributes' property from the webhook.
	 * Only contains properties currently necessary and used internally.
	 */
	private static class GitLabObjectAttributes {
		@JsonProperty("iid")
		private long iid;
	}
}
