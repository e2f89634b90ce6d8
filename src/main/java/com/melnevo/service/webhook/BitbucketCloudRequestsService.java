/*
 * Serves the Bitbucket Cloud app endpoints under one base path: a descriptor endpoint that tells
 * Bitbucket where to send lifecycle and webhook calls, installed and uninstalled handlers that add
 * or remove entries in the installation index, and a webhook endpoint that turns push and pull
 * request events into scheduled updates. The descriptor's lifecycle and hook URLs are built from
 * the same path constants as the POST endpoints, so the two always move together. Uninstall and
 * webhook calls must carry a JWT Authorization header that is verified against the installation
 * index, so an installation has to be recorded before its later calls can pass. The installed
 * handler itself does no JWT check.
 */
package com.melnevo.service.webhook;

import com.atlassian.jwt.core.reader.NimbusJwtReaderFactory;
import com.atlassian.jwt.exception.JwtIssuerLacksSharedSecretException;
import com.atlassian.jwt.exception.JwtParseException;
import com.atlassian.jwt.exception.JwtUnknownIssuerException;
import com.atlassian.jwt.exception.JwtVerificationException;
import com.atlassian.jwt.reader.JwtReaderFactory;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudChangeRetriever;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudUtils;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudJwtValidator;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook.BitbucketCloudPullRequestEvent;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.webhook.BitbucketCloudRepositoryPushEvent;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The service that handles the incoming requests from the Bitbucket Cloud web hooks and app installation.
 */
@Path("api/bitbucket-cloud/app")
public class BitbucketCloudRequestsService extends GitManagementPlatformWebhookServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * These three constants name both the POST sub-paths below and the relative URLs written into
	 * the app descriptor; keeping one constant per path keeps what Bitbucket calls and what this
	 * class serves identical.
	 */
	private static final String WEB_HOOK_PATH = "web-hook";
	private static final String INSTALLED_PATH = "installed";
	private static final String UNINSTALLED_PATH = "uninstalled";

	/**
	 * Injected per request and read only by the uninstall handler; the webhook handler takes its
	 * headers as a method parameter instead.
	 */
	@Context
	private HttpHeaders httpHeaders;

	public BitbucketCloudRequestsService() {
		// Hands the Bitbucket Cloud change retriever type to the shared webhook base class.
		super(BitbucketCloudChangeRetriever.class);
	}

	/**
	 * Returns the Bitbucket app descriptor.
	 */
	@GET
	@Path("install")
	@Operation(
			summary = "Handles the installation of the Bitbucket App.",
			description = "Returns the Bitbucket app descriptor that is needed to successfully install the app on " +
					"the Bitbucket server.",
			tags = "Voting Connectors",
			responses = {
					@ApiResponse(responseCode = "500", description = "No base URL configured in Melnevo.")
			}
	)
	@RequiresNoLogin
	public BitbucketAppDescriptor installBitbucketApp() throws StorageException {
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
		// Without a configured base URL the descriptor's absolute baseUrl cannot be built, so the
		// request fails with a 500 instead of returning a descriptor Bitbucket could not use.
		String baseUrl = BaseUrlOption.getBaseUrl(serverOptionIndex);
		if (baseUrl == null) {
			throw new InternalServerErrorException("No base URL configured in Melnevo. Please correctly " +
					"configure the base URL to successfully install the app.");
		}

		return new BitbucketAppDescriptor(baseUrl);
	}

	/**
	 * Handles the Bitbucket app installed event sent by Bitbucket cloud.
	 */
	@POST
	@Path(INSTALLED_PATH)
	@Operation(
			summary = "Installs the Bitbucket Cloud app.",
			description = "Handles the incoming request from the Bitbucket cloud for installing the app and adds " +
					"the installation in the index.",
			tags = "Voting Connectors"
	)
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response handleInstallationEvent(
			@RequestBody
			BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload) throws SolmeRioException {

		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class);

		// The stored installation is what BitbucketCloudJwtValidator later looks up when uninstall
		// and webhook requests are verified, so this must succeed before those calls can pass.
		installationIndex.addInstallation(installationPayload);
		return Response.ok().build();
	}

	/**
	 * Handles the Bitbucket app uninstalled event send by Bitbucket cloud.
	 */
	@POST
	@Path(UNINSTALLED_PATH)
	@Operation(
			summary = "Un-installs the Bitbucket Cloud app.",
			description = "Handles the incoming request from the Bitbucket cloud for un-installing the app and " +
					"removes the installation from " +
					"the index.",
			tags = "Voting Connectors"
	)
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response handleUninstallationEvent(
			@RequestBody
			BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload) throws SolmeRioException {

		// Verification runs before any index is touched; a bad or missing header throws
		// BadRequestException, which here is not caught, so the caller gets a 400 and nothing is
		// removed.
		decodeAndVerifyJwtAuthorization(httpHeaders.getHeaderString("Authorization"));

		BitbucketCloudInstallationIndex installationIndex = openGlobalIndex(BitbucketCloudInstallationIndex.class);
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class);

		// Both the installation entry and the access token stored for that installation's username
		// and client key are dropped, so no stale token outlives the app.
		installationIndex.removeInstallation(installationPayload);
		BitbucketCloudUtils.removeInstallationToken(accessTokenIndex, installationPayload.getInstallationUsername(),
				installationPayload.getClientKey());
		return Response.ok().build();
	}

	/**
	 * Handles Bitbucket Cloud web hook events.
	 */
	@POST
	@Path(WEB_HOOK_PATH)
	@Operation(
			summary = "Handles the incoming requests from the Bitbucket Cloud web hooks.",
			description = "Handles the incoming requests from the Bitbucket cloud web hooks and processes the request " +
					"body depending on the " +
					"event. The events which are handled by the service are 'repo:push', 'pullrequest:created', " +
					"'pullrequest:updated' " +
					"and 'pullrequest:fulfilled'.",
			tags = "Voting Connectors"
	)
	@Consumes(MediaType.APPLICATION_JSON)
	@RequiresNoLogin
	public Response processWebHookEvent(
			@HeaderParam("X-Event-Key") String eventKey, @Context HttpHeaders headers, @RequestBody
	byte[] webhookEvent) throws SolmeRioException {
		try {
			// Unlike the uninstall path, a JWT failure here is swallowed and answered with 200
			// below, so Bitbucket sees success while the event is discarded.
			String authHeader = headers.getHeaderString("Authorization");
			decodeAndVerifyJwtAuthorization(authHeader);
		} catch (BadRequestException ignored) {
			// Requests that fail the JWT verification are acknowledged but not processed.
			return Response.ok().build();
		}

		// The raw body bytes are turned into a string and dispatched by the X-Event-Key header
		// value.
		String webhookEventJson = StringUtils.bytesToString(webhookEvent);
		handleEvent(eventKey, webhookEventJson);
		return Response.ok().build();
	}

	private void handleEvent(String eventKey, String webhookEventJson) throws SolmeRioException {
		BitbucketCloudPullRequestEvent pullRequestEvent;
		switch (eventKey) {
			case "repo:push":
				BitbucketCloudRepositoryPushEvent repositoryPushEvent =
						JsonUtils.deserializeFromJsonWithNullCheck(webhookEventJson,
								BitbucketCloudRepositoryPushEvent.class);
				handlePushEvent(repositoryPushEvent);
				break;
			// The three pull request event kinds share one payload type and one handler; only the
			// key selects this branch.
			case "pullrequest:created":
			case "pullrequest:updated":
			case "pullrequest:fulfilled":
				pullRequestEvent =
						JsonUtils.deserializeFromJsonWithNullCheck(webhookEventJson,
								BitbucketCloudPullRequestEvent.class);
				handlePullRequestEvent(pullRequestEvent);
				break;
			default:
				// Any other event key, which the descriptor's wildcard subscription can deliver,
				// is only logged and still answered with 200.
				LOGGER.info("Unsupported webhook event with key " + eventKey + " at Bitbucket Cloud webhook.");
				break;
		}
	}

	private void handlePullRequestEvent(BitbucketCloudPullRequestEvent pullRequestEvent) throws SolmeRioException {
		BitbucketCloudPullRequestEvent.BitbucketCloudPullRequestEventPayload payload =
				pullRequestEvent.getPayload();
		// Missing pull request or workspace data is reported as a 400 rather than scheduling an
		// update with an incomplete repository name.
		if (payload.getPullRequest() == null) {
			throw new BadRequestException("Invalid request: Missing pull request information in webhook payload");
		}
		if (payload.getRepository().getWorkspace() == null) {
			throw new BadRequestException("Invalid request: Missing workspace information in webhook payload");
		}

		// Builds the same workspace-UUID/repository-UUID name as the push handler, so both event
		// kinds address one repository by one key; the single pull request id is then scheduled
		// with no webhook actor.
		String repositoryName = payload.getRepository().getWorkspace().getUuid() + "/" + payload.getRepository().getUuid();
		scheduleMergeRequestUpdateTriggers(
				repositoryName, payload.getPullRequest().getId(), BitbucketCloudMergeRequestUpdateTrigger.class, null);

	}

	private void handlePushEvent(BitbucketCloudRepositoryPushEvent pushEvent) throws SolmeRioException {
		BitbucketCloudRepositoryPushEvent.BitbucketCloudRepositoryPushEventPayload payload =
				pushEvent.getPayload();
		if (payload.getRepository().getWorkspace() == null) {
			throw new BadRequestException("Invalid request: Missing workspace information in webhook payload");
		}
		// The UUIDs of the workspace and the repository are used as the unique repository name.
		String repositoryName = payload.getRepository().getWorkspace().getUuid() + "/" + payload.getRepository().getUuid();
		// A push schedules every trigger affected for the whole repository, with no per-branch
		// pull request scheduling.
		RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryName, getIndexLayer(), null);
	}

	/**
	 * Every rejection, including storage errors, surfaces as BadRequestException so callers can
	 * choose to propagate it as a 400 or swallow it.
	 */
	private void decodeAndVerifyJwtAuthorization(String authHeader) {
		if (authHeader == null) {
			throw new BadRequestException("Invalid request: Missing authorization header for query");
		}

		// The limit of 2 splits only at the first space, so "JWT a.b.c" gives the scheme "JWT" and
		// the token "a.b.c"; a header with no space gives one part and is rejected below.
		String[] authParts = authHeader.split(" ", 2);
		if (authParts.length < 2) {
			throw new BadRequestException("Invalid request: Invalid authorization header format for query");
		}

		// The scheme comparison is case-sensitive, so "jwt" or "Bearer" is refused.
		if (!authParts[0].equals("JWT")) {
			throw new BadRequestException("Invalid request: Invalid authorization type for query");
		}

		try {
			BitbucketCloudInstallationIndex installationIndex =
					openGlobalIndex(BitbucketCloudInstallationIndex.class);

			// The one validator, backed by the installation index, fills both constructor roles of
			// the Nimbus reader factory, so issuer lookup and shared-secret lookup come from the
			// same stored installations.
			BitbucketCloudJwtValidator validator = new BitbucketCloudJwtValidator(installationIndex);
			JwtReaderFactory jwtReaderFactory = new NimbusJwtReaderFactory(validator, validator);
			// The empty map means no extra claims are required beyond what the reader itself
			// checks.
			jwtReaderFactory.getReader(authParts[1]).readAndVerify(authParts[1], new HashMap<>());
		} catch (JwtParseException | JwtVerificationException | JwtUnknownIssuerException |
				 JwtIssuerLacksSharedSecretException | StorageException e) {
			throw new BadRequestException("JWT verification of query failed: " + e.getMessage(), e);
		}
	}

	/**
	 * The descriptor provided to Bitbucket to connect the Melnevo app to the Bitbucket Cloud.
	 */
	public final static class BitbucketAppDescriptor {

		@JsonProperty("key")
		private final String key;

		@JsonProperty("name")
		private final String name;

		@JsonProperty("description")
		private final String description;

		@JsonProperty("baseUrl")
		private final String baseUrl;

		@JsonProperty("scopes")
		private final List<String> scopes;

		@JsonProperty("contexts")
		private final List<String> contexts;

		@JsonProperty("vendor")
		private final Vendor vendor;

		@JsonProperty("authentication")
		private final AOauth authentication;

		@JsonProperty("lifecycle")
		private final LifeCycle lifecycle;

		@JsonProperty("modules")
		private final Modules modules;

		@JsonCreator
		public BitbucketAppDescriptor(String baseUrl) {
			// Normalises the trailing slash so the path joins cleanly: a base "x" becomes "x/" and
			// then "x/api/bitbucket-cloud/app", while "x/" is left as is.
			if (!baseUrl.endsWith("/")) {
				baseUrl += "/";
			}

			this.key = "melnevo-bitbucket-app";
			this.name = "Melnevo App";
			this.description = "This app shows a summary of the Melnevo Findings that a pull request " +
					"introduces to the code base.";
			// Matches this service's own class path, so the relative lifecycle and hook URLs below
			// resolve to the handlers in this class.
			this.baseUrl = baseUrl + "api/bitbucket-cloud/app";
			this.scopes = Arrays.asList("account", "issue", "pullrequest:write", "repository", "team");
			this.contexts = Collections.singletonList("account");
			this.vendor = new Vendor();
			this.authentication = new AOauth();
			this.lifecycle = new LifeCycle();
			this.modules = new Modules();
		}
	}

	/**
	 * The vendor of the app.
	 */
	private final static class Vendor {

		@JsonProperty("name")
		private final String name;

		@JsonProperty("url")
		private final String url;

		@JsonCreator
		public Vendor() {
			this.name = "Example Vendor";
			this.url = "https://vendor.example";
		}
	}

	/**
	 * The standard oauth scheme used by Bitbucket cloud.
	 */
	private final static class AOauth {

		@JsonProperty("type")
		private final String type;

		@JsonCreator
		public AOauth() {
			this.type = "jwt";
		}
	}

	/**
	 * The path for the lifecycle webhooks after installation.
	 */
	private final static class LifeCycle {

		@JsonProperty("installed")
		private final String installed;

		@JsonProperty("uninstalled")
		private final String uninstalled;

		@JsonCreator
		public LifeCycle() {
			// Relative to the descriptor's baseUrl, "/installed" and "/uninstalled" land on the
			// two POST lifecycle handlers.
			this.installed = "/" + INSTALLED_PATH;
			this.uninstalled = "/" + UNINSTALLED_PATH;
		}
	}

	/**
	 * The Bitbucket cloud modules that should be enabled by the app installation.
	 */
	private final static class Modules {

		@JsonProperty("webhooks")
		private final List<Hook> webhooks;

		@JsonCreator
		public Modules() {
			// A single hook module is registered, covering all events at one URL.
			this.webhooks = Collections.singletonList(new Hook());
		}
	}

	/**
	 * A webhook module that listens for all events on the installed hook.
	 */
	private final static class Hook {

		@JsonProperty("event")
		private final String event;

		@JsonProperty("url")
		private final String url;

		@JsonCreator
		public Hook() {
			// The wildcard subscribes to every event; processWebHookEvent filters by X-Event-Key,
			// so unneeded events arrive but are only logged.
			this.event = "*";
			this.url = "/" + WEB_HOOK_PATH;
		}
	}
}
