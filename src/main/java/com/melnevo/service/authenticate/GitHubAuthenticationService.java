/*
 * Completes GitHub OAuth sign-in and handles GitHub's redirect after a repository installation.
 * The login endpoint reads the app id and server URL out of the state parameter, loads the
 * matching configured application, trades the code for an access token, optionally checks the
 * account's verified emails, resolves the local user, syncs project roles from collaborator and
 * visibility data, and then passes the state, minus a leading app id prefix, to the shared SSO
 * response builder. Most failures along that path end in a 302 to an error page, a 404 or a 400.
 * Role syncing logs and drops per-project storage and request errors, so one failing project does
 * not stop the others or the login.
 */
package com.melnevo.service.authenticate;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.authenticate.base.AuthenticationEntityNotFoundException;
import com.melnevo.core.authenticate.base.AuthenticationToolClientException;
import com.melnevo.core.authenticate.base.AuthenticationToolException;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubPermissionUtils;
import com.melnevo.core.authenticate.github.GitHubRequestClient;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.Collaborator;
import com.melnevo.index.melnevo.io.MelnevoIOLimitOption;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.RedirectionException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.permissions.DefaultProjectRoles;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;

/**
 * Handles the GitHub authentication.
 */
@SuppressWarnings("java:S1192")
@Path("api/github/oauth")
public class GitHubAuthenticationService extends SsoAuthenticationServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Matched with find against each verified email. The trailing $ means the address must end in
	 * one of the two domains in the alternation, directly after the @, so a subdomain or an extra
	 * suffix does not match.
	 */
	private static final Pattern CQSE_EMAIL_PATTERN = Pattern.compile("@vendor-(eu|de)\\.example$");
	/**
	 * Captures the app id from a segment that starts with appId_, up to the first #; for
	 * appId_42#x group 1 is 42. Its source text is also reused by buildSsoResponse to cut that
	 * prefix from the state.
	 */
	private static final Pattern APP_ID_PATTERN = Pattern.compile("^appId_([^#]+)#?");
	private static final Pattern URL_PATTERN = Pattern.compile("^url_(https://[-a-zA-Z0-9+.]*\\.[-a-zA-Z]*/)");

	/**
	 * Each key selects the pattern in extractFromState and also names the error page when
	 * extraction fails.
	 */
	private static final String APP_ID_CONSTANT_PARAMETER = "APPID";
	private static final String URL_CONSTANT_PARAMETER = "URL";

	/**
	 * Login callback that needs no session. The code is exchanged for a token only after both
	 * state values are found and the application is loaded, so a malformed state never reaches
	 * GitHub.
	 */
	@GET
	@Operation(summary = "Handles the redirection of the GitHub OAuth authentication.", description = "Redirects the user to the target that has been passed in the state parameter or dashboard.html if it does not exist.", tags = {
			"Voting Connectors" })
	@RequiresNoLogin
	public Response authenticate(
			@Parameter(description = "The authentication code from GitHub.", required = true) @QueryParam("code") String code,
			@Parameter(description = "The state that was passed to GitHub.") @QueryParam("state") String state,
			@Context HttpHeaders httpHeaders) throws StorageException, AuthenticationToolException {
		// The state holds segments separated by the literal *SEP*; a missing state has none. Both
		// the app id and the server URL have to be found in it, or the user is redirected with a
		// 302 to the error page for the missing key.
		String appId = extractFromState(state, APP_ID_CONSTANT_PARAMETER);
		String gitHubServerUrl = extractFromState(state, URL_CONSTANT_PARAMETER);

		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		// Looks up the configured app by id and server URL; the InternalServerErrorException
		// constructor is handed in as the exception factory.
		GitHubApplicationDescription description = GitHubUtils.loadConfiguredApplication(appId, gitHubServerUrl, optionIndex, InternalServerErrorException::new);

		OAuthTokenIndex oAuthTokenIndex = openGlobalIndex(OAuthTokenIndex.class);
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		UserGroupIndex userGroupIndex = openGlobalIndex(UserGroupIndex.class);

		try {
			// This token is used for every later GitHub call in this login: the email check, the
			// user resolution and the role sync.
			String accessToken = requestAccessToken(code, description);
			// Runs before any user is looked up or created, so an account rejected by the email
			// rule never gets a local user.
			checkIsValidUser(accessToken, description.serverUrl);

			Optional<User> userOptional = GitHubUtils.getOrCreateAuthenticatedUser(accessToken, description.serverUrl,
					description, userIndex, userGroupIndex, oAuthTokenIndex, serviceInfo.getMessageBroker());
			// Rejects both an empty result and a local user whose authenticator does not start
			// with GitHubOAuth; both cases go to the no-such-user error page.
			if (userOptional.isEmpty() || !userOptional.get().getAuthenticator().startsWith("GitHubOAuth")) {
				throw new RedirectionException(
						"Failed to login via GitHub. GitHub user does not exist as Melnevo User.", 302,
						buildErrorURI("GithubNoSuchMelnevoUser"));
			}

			User user = userOptional.get();

			// This syncs project roles from GitHub before the session response is built. It only
			// does anything in MELNEVO_IO_MODE.
			assignPermissionsForExistingProjects(user.getUsername(), accessToken, description.serverUrl);
			// state is non-null here, because extractFromState throws for a null state, and
			// buildSsoResponse depends on that when it calls replaceAll.
			return buildSsoResponse(user, httpHeaders, state);
		} catch (ServiceCallException | IOException e) {
			// Any ServiceCallException or IOException raised in the try block, including from the
			// email check, ends on the GithubOAuthSecret page.
			throw new RedirectionException("Failed to login via Github. Secret ID of GitHub App is incorrect.", 302,
					buildErrorURI("GithubOAuthSecret"));
		} catch (AuthenticationEntityNotFoundException e) {
			// Not-found and client errors from the authentication tool layer become 404 and 400
			// instead of a redirect.
			throw new NotFoundException(e.getMessage(), e);
		} catch (AuthenticationToolClientException e) {
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	private static String extractFromState(String state, String whatToExtract) {
		String[] parameters = state == null ? new String[0] : state.split("\\*SEP\\*");
		for (String parameter : parameters) {
			Matcher matcher = null;
			if (whatToExtract.equals(APP_ID_CONSTANT_PARAMETER)) {
				matcher = APP_ID_PATTERN.matcher(parameter); // NOSONAR
			} else if (whatToExtract.equals(URL_CONSTANT_PARAMETER)) {
				matcher = URL_PATTERN.matcher(parameter); // NOSONAR
			}

			String extract = null;
			if (matcher != null && matcher.find()) {
				extract = matcher.group(1);
			}

			if (extract != null) {
				return extract;
			}
		}
		throw new RedirectionException(
				"Failed to login via GitHub. Could not find the corresponding " + whatToExtract + ".", 302,
				buildErrorURI(whatToExtract));
	}

	@Override
	protected Response buildSsoResponse(User user, HttpHeaders httpHeaders, String redirectionTarget)
			throws StorageException {
		redirectionTarget = redirectionTarget.replaceAll(APP_ID_PATTERN.pattern(), "");
		return super.buildSsoResponse(user, httpHeaders, redirectionTarget);
	}

	/**
	 * Entrypoint for when Github redirects back after installing a repository
	 * and/or updating repository access.
	 */
	@GET
	@Path("/callback")
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_REPOSITORIES_PERSPECTIVE)
	@Operation(summary = "Get GitHub Admin repositories", description = "Returns the repositories the currently logged-in user has admin access to.", tags = {
			"Repositories" })
	public Response handleCallbackFromGithub(
			@Parameter(description = "The setup action performed by the user on Github.") @QueryParam("setup_action") String setupAction)
			throws StorageException, ServiceCallException, IOException {
		// Only setup_action=request adds the keyword query to the setup route; any other value,
		// including a missing one, gives the bare route. Calling equals on the literal keeps a
		// null parameter harmless.
		String url = "/repository.html#setup//";
		if ("request".equals(setupAction)) {
			url += "?keyword=GHCallback";
		}
		return createRedirectResponseBuilder(url).build();
	}

	/** Checks if the given Github user has a verified company email address. */
	private void checkIsValidUser(String accessToken, String serverUrl) throws IOException, StorageException {
		// The check only runs when both the IO-mode toggle and the login-limit server option are
		// on; otherwise the method returns and the login continues.
		if (EFeatureToggle.MELNEVO_IO_MODE.isEnabled()
				&& MelnevoIOLimitOption.isCQSELoginLimitEnabled(openGlobalIndex(ServerOptionIndex.class))) {
			Future<List<String>> verifiedUserEMails = new GitHubRequestClient(accessToken, serverUrl).getVerifiedUserEMails();
			try {
				// get waits with no timeout for the email list.
				List<String> emails = verifiedUserEMails.get();
				// The pattern is anchored to the end of an address. An empty list of verified
				// emails is rejected.
				if (emails.stream().noneMatch(email -> CQSE_EMAIL_PATTERN.matcher(email).find())) {
					throw new RedirectionException(
							"Failed to login via Github. There is no CQSE email address associated with Github account.",
							302, buildErrorURI("NoCQSEEmailAddress"));
				}
			} catch (InterruptedException | ExecutionException e) {
				LOGGER.error("Failed to fetch verified emails from GitHub.", e);
				if (e instanceof InterruptedException) {
					// Restores the interrupt flag, which is cleared when InterruptedException is
					// thrown, so code further up can still see it.
					Thread.currentThread().interrupt();
				}
				// A failed lookup and a missing matching address lead to the same error page.
				throw new RedirectionException(
						"Failed to login via Github. Could not verify the email addresses associated with Github account.",
						302, buildErrorURI("NoCQSEEmailAddress"));
			}
		}
	}

	/**
	 * In IO mode only, walks every project, keeps those whose stored configuration yields a GitHub
	 * connector, and syncs the user's roles on each. A project whose configuration fails to load
	 * is skipped, but a failure while listing the projects propagates to authenticate.
	 */
	private void assignPermissionsForExistingProjects(String userName, String accessToken, String serverUrl) throws StorageException {
		if (!EFeatureToggle.MELNEVO_IO_MODE.isEnabled()) {
			return;
		}

		IndexLayer indexLayer = getIndexLayer();
		openGlobalIndex(ProjectIndex.class).getAllProjectInfos().stream() //
				.filter(info -> {
					try {
						return GitHubUtils.getSingleGithubConnector(ProjectUtils.retrieveProjectConfig(info, indexLayer)).isPresent();
					} catch (StorageException e) {
						// An unreadable configuration counts as having no connector, so one broken
						// project does not stop the stream.
						return false;
					}
				}).forEach(info -> assignPermissions(userName, accessToken, info, serverUrl, indexLayer));
	}

	/**
	 * Uses the project name as the GitHub repository path. Both futures are created before the
	 * configuration is loaded; if loading fails, the method returns without waiting on them.
	 * Collaborator roles are assigned first, then the observer role.
	 */
	private static void assignPermissions(String userName, String accessToken, ProjectInfo info, String serverUrl,
										  IndexLayer indexLayer) {
		String repositoryPath = info.getName();

		GitHubRequestClient gitHubRequestClient = new GitHubRequestClient(accessToken, serverUrl);

		Future<List<Collaborator>> collaboratorsFuture = triggerCollaboratorFetch(userName, gitHubRequestClient, repositoryPath);
		Future<Boolean> isProjectPublicFuture = gitHubRequestClient.isProjectPublic(repositoryPath);

		ProjectConfiguration projectConfiguration = getProjectConfiguration(info, indexLayer);
		if (projectConfiguration == null) {
			LOGGER.error("Assigning no permissions to project " + repositoryPath + ".");
			return;
		}
		assignPermissionsToCollaborate(userName, info, indexLayer, repositoryPath, collaboratorsFuture,
				projectConfiguration);
		assignObserverPermissionsIfProjectIsPublic(userName, info, indexLayer, repositoryPath, isProjectPublicFuture,
				projectConfiguration);
	}

	/**
	 * Grants OBSERVER only when the user still needs permissions on the project and GitHub reports
	 * the repository as public. Because of the &&, the visibility future is not awaited for a user
	 * who needs nothing.
	 */
	private static void assignObserverPermissionsIfProjectIsPublic(String userName, ProjectInfo info,
																   IndexLayer indexLayer, String repositoryPath,
																   Future<Boolean> isProjectPublicFuture,
																   ProjectConfiguration projectConfiguration) {
		try {
			if (GitHubPermissionUtils.userNeedsProjectPermissions(projectConfiguration.getPrimaryPublicId(), userName, indexLayer)
					&& GitHubRequestClient.getWithTimeout(isProjectPublicFuture)) {
				GitHubPermissionUtils.assignProjectPermissions(userName, DefaultProjectRoles.OBSERVER,
						projectConfiguration.getPrimaryPublicId(), indexLayer);
			}
		} catch (ExecutionException e) {
			LOGGER.error("Failed to determine if repository " + repositoryPath
					+ " is public. Assigning no OBSERVER role for project.");
		} catch (StorageException e) {
			LOGGER.error("Failed to assign Viewing permissions to public repository " + info.getName() + ".", e);
		}
	}

	/**
	 * A null future means triggerCollaboratorFetch hit an IOException. Otherwise this waits on the
	 * list with no timeout and passes it to assignPermissionsToProject.
	 */
	private static void assignPermissionsToCollaborate(String userName, ProjectInfo info, IndexLayer indexLayer,
													   String repositoryPath,
													   Future<List<Collaborator>> collaboratorsFuture,
													   ProjectConfiguration projectConfiguration) {
		try {
			if (collaboratorsFuture != null) {
				assignPermissionsToProject(projectConfiguration, userName, indexLayer, collaboratorsFuture.get());
			} else {
				LOGGER.error("Failed to fetch collaborators of repository " + repositoryPath + ". Assigning no "
						+ "permissions according to collaborator status on the repository.");
			}
		} catch (InterruptedException | ExecutionException e) {
			LOGGER.error("Failed to fetch collaborators of repository " + repositoryPath
					+ " using the credentials of " + userName + ".");
		} catch (StorageException e) {
			LOGGER.error("Failed to assign permissions on project " + info.getName() + ".", e);
		}
	}

	/**
	 * Returns null instead of throwing; assignPermissions treats that as the signal to skip the
	 * project.
	 */
	private static ProjectConfiguration getProjectConfiguration(ProjectInfo info, IndexLayer indexLayer) {
		try {
			ProjectConfiguration projectConfiguration =
					ProjectConfigurationUtils.getProjectConfiguration(info, indexLayer);
			return projectConfiguration;
		} catch (StorageException e) {
			LOGGER.error("Failed to get project configuration for project " + info.getName() + ".", e);
			return null;
		}
	}

	/**
	 * Returns null when the request cannot be started, which assignPermissionsToCollaborate checks
	 * for.
	 */
	private static Future<List<Collaborator>> triggerCollaboratorFetch(String userName,
																	   GitHubRequestClient requestClient,
																	   String repositoryPath) {
		Future<List<Collaborator>> collaboratorsFuture = null;
		try {
			collaboratorsFuture = requestClient.getCollaborators(repositoryPath);
		} catch (IOException e) {
			LOGGER.error("Failed to fetch collaborators of repository " + repositoryPath
					+ " using the credentials of " + userName);
		}
		return collaboratorsFuture;
	}

	/** Assigns the appropriate permissions to the given project if the given {@code userName} is a collaborator. */
	@VisibleForTesting
	public static void assignPermissionsToProject(ProjectConfiguration projectConfiguration,
			String userName, IndexLayer indexLayer, List<Collaborator> collaborators) throws StorageException {
		// A null configuration, or one without a GitHub connector, leaves permissions unchanged.
		if (projectConfiguration == null) {
			return;
		}

		if (GitHubUtils.getSingleGithubConnector(projectConfiguration).isEmpty()) {
			return;
		}

		for (Collaborator collaborator : collaborators) {
			// Logins are compared case-insensitively, so collaborator Alice matches user alice.
			// Each matching entry triggers its own assignment call.
			if (collaborator.getLogin().equalsIgnoreCase(userName)) {
				GitHubPermissionUtils.assignProjectPermissionToCollaborator(projectConfiguration.getPrimaryPublicId(),
						collaborator, indexLayer);
			}
		}
	}

	/**
	 * A ServiceCallException from the exchange propagates to authenticate, which redirects to the
	 * GithubOAuthSecret page.
	 */
	private static String requestAccessToken(String code, GitHubApplicationDescription description)
			throws ServiceCallException {
		return GitHubUtils.requestAccessToken(code, description);
	}

}
