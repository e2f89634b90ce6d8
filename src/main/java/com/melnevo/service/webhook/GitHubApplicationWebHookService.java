/*
 * Receives GitHub App webhook deliveries, checks each against a configured app description, and
 * then dispatches it by event type. By type, it records installations, schedules merge request
 * update jobs, schedules the triggers affected by a push, or drops revoked OAuth tokens.
 * processWebHook answers ping at once. checkSignature then finds the app description from the app
 * id header and the server URL found in the payload, and verifies the HMAC. processEvent picks a
 * handler that deserializes only the fields it needs into one of the private payload classes. Pull
 * request and push work is handed to the base class and RepositoryUpdateUtils.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.github.GitHubChangeRetriever;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.repository.git.github.GitHubMergeRequestUpdateTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.egit.github.core.User;

/**
 * Service collecting the voting relevant events ('pull_request'/'ping') from the GitHub app. It
 * then automatically starts the {@link GitHubMergeRequestUpdateTrigger} for the updated pull request.
 */
@Path("api/github/web-hook")
public class GitHubApplicationWebHookService extends GitManagementPlatformWebhookServiceBase {

	/** {@link Logger} to use. */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final Pattern URL_PATTERN = Pattern.compile("\"html_url\":\"(https://[-a-zA-Z0-9+.]*\\.[-a-zA-Z]*/)");

	/**
	 * Only these pull request actions schedule an update; any other action is acknowledged without
	 * scheduling anything.
	 */
	private static final Set<String> RELEVANT_PULL_REQUEST_ACTIONS = CollectionUtils.asHashSet("synchronize", "edited", "opened",
			"reopened", "closed");

	/**
	 * The base class considers only projects whose triggers for the repository URL use the GitHub
	 * change retriever class.
	 */
	public GitHubApplicationWebHookService() {
		super(GitHubChangeRetriever.class);
	}

	/**
	 * Handles the incoming requests from the GitHub app. It processes the request body
	 * depending on the event. The events which are handled by the service are:
	 * <ul>
	 * <li>ping</li>
	 * <li>installation</li>
	 * <li>pull_request</li>
	 * <li>push</li>
	 * </ul>
	 */
	@POST
	@Operation(summary = "Handles the incoming requests from the GitHub app.",
			description = "Handles the incoming requests from the GitHub app and processes the request body depending on the event. The " +
					"events which are handled by the service are 'ping', 'installation', 'pull_request' and 'push'.",
			tags = {"Voting Connectors"})
	@Consumes("application/json")
	@RequiresNoLogin
	public Response processWebHook(@HeaderParam("X-GitHub-Event") String event,
								   @HeaderParam("X-Hub-Signature") String signature,
								   @HeaderParam("X-GitHub-Hook-Installation-Target-ID") String appId,
								   @RequestBody byte[] requestBody) throws StorageException {
		// A missing event header is rejected. Ping is answered before the signature check, so a
		// ping succeeds even without a valid signature or a configured app.
		if (StringUtils.isEmpty(event)) {
			throw new BadRequestException("Event header missing!");
		} else if (event.equals("ping")) {
			return Response.ok().build();
		}
		String queryContent = StringUtils.bytesToString(requestBody);

		GitHubApplicationDescription applicationDescription = checkSignature(queryContent, event, signature, appId);

		// A SolmeRioException from a handler, such as a payload that fails deserialization,
		// becomes a 400 response; a StorageException from the indexes propagates unchanged.
		try {
			return processEvent(event, queryContent, applicationDescription.serverUrl);
		} catch (SolmeRioException e) {
			throw new BadRequestException("Invalid request: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns the app description matching the request or throws BadRequestException. The
	 * description also supplies the server URL used as the key for installations and passed on
	 * with pull request jobs. Errors inside the lookup are built as InternalServerErrorException.
	 */
	private GitHubApplicationDescription checkSignature(String queryContent, String event, String signature,
														       String appId) throws StorageException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);

		// Find the matching app description for the ID and GitHub server
		String gitHubServerUrl = "";
		// Without an html_url match the server URL stays empty and is looked up that way together
		// with the app id.
		Matcher urlMatcher = URL_PATTERN.matcher(queryContent);
		if (urlMatcher.find()) {
			gitHubServerUrl = urlMatcher.group(1);
		}
		GitHubApplicationDescription description = GitHubUtils.loadConfiguredApplication(appId, gitHubServerUrl, optionIndex,
				InternalServerErrorException::new);

		if (description == null) {
			LOGGER.error("Could not load app description for app id: " + appId + " and GitHub Server URL " + gitHubServerUrl + ".");
			throw new BadRequestException("Missing app description!");
		}

		// Accept requests without a web-hook secret configured
		if (StringUtils.isEmpty(description.webhookSecret)) {
			return description;
		}

		// Once a secret is configured, a request without a signature header is refused.
		if (StringUtils.isEmpty(signature)) {
			LOGGER.error("Received GitHub request without signature: " + event);
			throw new BadRequestException("Missing signature!");
		}

		// The expected header is sha1= followed by the lowercase hex HMAC-SHA1 of the body, keyed
		// with the webhook secret. The digest here is taken over the trimmed body text.
		String digestedQueryContent = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, description.webhookSecret)
				.hmacHex(queryContent.trim());
		String sha1 = "sha1=" + digestedQueryContent;
		if (!sha1.equals(signature)) {
			LOGGER.error("Received GitHub request with invalid signature: " + event);
			throw new BadRequestException("Invalid signature!");
		}

		return description;
	}

	/**
	 * Dispatches on the X-GitHub-Event value; an event with no case is acknowledged with 200 OK
	 * and has no side effect.
	 */
	private Response processEvent(String event, String payload, String appGitHubServerUrl) throws SolmeRioException {
		Response response;
		switch (event) {
			case "installation":
				response = handleInstallationEvent(payload, appGitHubServerUrl);
				break;
			case "pull_request":
				response = handlePullRequestEvent(payload, appGitHubServerUrl);
				break;
			case "push":
				response = handlePushEvent(payload);
				break;
			case "github_app_authorization":
				response = handleGitHubAppAuthorizationEvent(payload);
				break;
			default:
				// Ignore all other events
				response = Response.ok().build();
				break;
		}
		return response;
	}

	private Response handleInstallationEvent(String payload, String appGitHubServerUrl) throws SolmeRioException {
		InstallationEventPayload installationPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				InstallationEventPayload.class);
		GitHubInstallationIndex installationIndex = openGlobalIndex(GitHubInstallationIndex.class);
		Installation installation = installationPayload.installation;

		// On created, the account name, installation id and app id are stored under the app's
		// server URL. On deleted, the account's entry for that server URL is removed. Any other
		// action changes nothing.
		switch (installationPayload.action) {
			case "created" -> installationIndex.addInstallation(appGitHubServerUrl, installation.getAccountName(),
					installation.getId(),
					installation.getAppId());
			case "deleted" -> installationIndex.removeInstallation(appGitHubServerUrl, installation.getAccountName());
			default -> {
			}
		}
		return Response.ok().build();
	}

	private Response handlePullRequestEvent(String payload, String appGitHubServerUrl) throws SolmeRioException {
		PullRequestEventPayload pullRequestPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				PullRequestEventPayload.class);

		// The repository full name plus the pull request number identify the merge request, and
		// the clone URL selects the projects. The app server URL goes in as the extra job
		// parameter. The null actor means no project is skipped for having caused the event.
		if (RELEVANT_PULL_REQUEST_ACTIONS.contains(pullRequestPayload.action)) {
			scheduleMergeRequestUpdateTriggers(
					pullRequestPayload.repository.cloneUrl, pullRequestPayload.repository.fullName,
					pullRequestPayload.number, appGitHubServerUrl, GitHubMergeRequestUpdateTrigger.class, null
			);
		}
		return Response.ok().build();
	}

	private Response handlePushEvent(String payload) throws SolmeRioException {
		PushEventPayload pushPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload, PushEventPayload.class);
		// Push events are not filtered by action or branch here; the clone URL alone is handed on
		// to find the affected triggers.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(
				pushPayload.repository.cloneUrl, getIndexLayer(), null
		);

		return Response.ok().build();
	}

	private Response handleGitHubAppAuthorizationEvent(String payload) throws SolmeRioException {
		GitHubAppAuthorizationEventPayload authPayload = JsonUtils.deserializeFromJsonWithNullCheck(payload,
				GitHubAppAuthorizationEventPayload.class);
		String userName = authPayload.sender.getLogin();
		OAuthTokenIndex oAuthTokenIndex = openGlobalIndex(OAuthTokenIndex.class);

		// Only a revoked authorization changes state. The token stored under the sender's
		// lower-cased login is removed, so a login Octo-Cat clears the entry for octo-cat.
		if ("revoked".equals(authPayload.action)) {
			oAuthTokenIndex.removeToken(userName.toLowerCase());
		}

		return Response.ok().build();
	}

	/**
	 * Represents the body of the request for the installation webhook. Only contains properties
	 * currently necessary and used internally.
	 */
	private static class InstallationEventPayload {
		/**
		 * Jackson fills these private fields by JSON key, and the enclosing service reads them
		 * directly because the class is nested.
		 */
		@JsonProperty("action")
		private String action;

		@JsonProperty("installation")
		private Installation installation;
	}

	/**
	 * Represents the body of the request for the pull request webhook. Only contains properties
	 * currently necessary and used internally.
	 */
	private static class PullRequestEventPayload {
		@JsonProperty("action")
		private String action;

		/**
		 * A payload without a number key leaves the field at its default 0.
		 */
		@JsonProperty("number")
		private long number;

		@JsonProperty("repository")
		private RepositoryPayload repository;
	}

	/**
	 * Represents the body of the request for the push webhook. Only contains properties
	 * currently necessary and used internally.
	 */
	private static class PushEventPayload {
		@JsonProperty("repository")
		private RepositoryPayload repository;
	}

	/**
	 * Represents the body of the repository of a webhook. Only contains properties currently necessary
	 * and used internally.
	 */
	private static class RepositoryPayload {
		@JsonProperty("full_name")
		private String fullName;

		/**
		 * The base class matches this URL against each project's repository-to-trigger mapping.
		 */
		@JsonProperty("clone_url")
		private String cloneUrl;
	}

	/**
	 * Represents the body of the request for the github_app_authorization webhook. Only contains
	 * properties currently necessary and used internally.
	 */
	private static class GitHubAppAuthorizationEventPayload {
		@JsonProperty("action")
		private String action;

		/**
		 * Only the sender's login is read, as the key of the token to revoke.
		 */
		@JsonProperty("sender")
		private User sender;
	}
}
