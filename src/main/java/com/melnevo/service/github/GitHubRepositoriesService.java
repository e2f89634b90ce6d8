/*
 * Serves the REST endpoints under api/repositories/github/ that list GitHub repositories reachable
 * through the configured GitHub app installations, report a repository's languages, create a
 * project from a repository, and read or change a project's GitHub connector settings. Both
 * listing endpoints first gather every repository with GitHubServiceBase.getGithubRepositories
 * using the caller's OAuth token. They then filter that list in a parallel stream by ownership or
 * admin collaborator permission and, in Melnevo.io mode, by language overlap with the default
 * analysis profile. Per-server lookups for languages and collaborators try each configured server
 * URL in order and stop at the first usable answer. The settings endpoints find the first
 * GitHub-type connector in the project configuration and read or write its two boolean options.
 */
package com.melnevo.service.github;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.core.authenticate.github.GitHubRequestClient;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.Collaborator;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;
import com.melnevo.index.melnevo.io.MelnevoIOLimitOption;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/repositories/github/")
public class GitHubRepositoriesService extends GitHubServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Keeps the repositories whose owner equals the token's username. Their analyzed flags have
	 * already been set while the list was gathered.
	 */
	@GET
	@Path("owned")
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_REPOSITORIES_PERSPECTIVE)
	@Operation(summary = "Get GitHub repositories the user owns", description = "Returns the repositories the currently logged-in user owns.", tags = {
			"Repositories"
	})
	public List<GitHubRepository> getOwnedGitHubRepositories() throws StorageException, ServiceCallException, IOException {
		// Throws NotAuthorizedException when the current user has no stored token, so no GitHub
		// request is made in that case.
		OAuthTokenIndex.OAuthToken oAuthToken = getOAuthToken();

		// Always fetched per request, so no list is shared with other users or requests.
		List<GitHubRepository> githubRepositories =
				getGithubRepositories(getGithubMachineManClients(), oAuthToken, getIndexLayer().openProjectIndex());

		// Server URLs of all configured GitHub applications; getLanguages tries them in this
		// order.
		List<String> urls = CollectionUtils.map(getGitHubApplicationDescriptions(), description -> description.serverUrl);

		// Opened once and handed to every parallel filter call rather than reopened per
		// repository.
		AnalysisProfileIndex analysisProfileIndex =
				getIndexLayer().openGlobalIndex(AnalysisProfileIndex.class);

		// In Melnevo.io mode each owned repository also costs one languages request per
		// configured server until one answers. Outside that mode the language check is skipped
		// entirely.
		return githubRepositories.parallelStream().filter(repository -> userIsOwner(oAuthToken, repository) && (
				!EFeatureToggle.MELNEVO_IO_MODE.isEnabled() || isMelnevoIOCompatibleRepository(
						getLanguages(repository.getGitHubRepositoryIdentifier().toString(), urls, oAuthToken),
						analysisProfileIndex))).collect(Collectors.toList());
	}

	/**
	 * Keeps repositories the user does not own but where the user's collaborator entry carries
	 * admin permission on some configured server.
	 */
	@GET
	@Path("admin-access")
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_REPOSITORIES_PERSPECTIVE)
	@Operation(summary = "Get repositories from other users/organisations with administrative access", description = "Returns other users'/organisation repositories the currently logged-in user has admin access to.", tags = {
			"Repositories"
	})
	public List<GitHubRepository> getNotOwnedGitHubRepositoriesWithAdminAccess() throws StorageException,
			ServiceCallException {
		OAuthTokenIndex.OAuthToken oAuthToken = getOAuthToken();
		// The same URL list serves both the admin check and the language lookup.
		List<String> urls =
				getGitHubApplicationDescriptions().stream().map(description -> description.serverUrl).collect(Collectors.toList());

		// Always fetched per request, so no list is shared with other users or requests.
		List<GitHubRepository> githubRepositories =
				getGithubRepositories(getGithubMachineManClients(), oAuthToken, getIndexLayer().openProjectIndex());

		AnalysisProfileIndex analysisProfileIndex =
				getIndexLayer().openGlobalIndex(AnalysisProfileIndex.class);

		// The filters run in sequence for each repository, so collaborator requests are made only
		// for repositories the user does not own. Language requests are made only for those that
		// also passed the admin check.
		List<GitHubRepository> repositoriesWithAdminAccess =
				githubRepositories.parallelStream().filter(repository -> !userIsOwner(oAuthToken, repository))
						.filter(repository -> isAdminRepository(repository, oAuthToken, urls))
						.filter(repository -> !EFeatureToggle.MELNEVO_IO_MODE.isEnabled() || isMelnevoIOCompatibleRepository(
								getLanguages(repository.getGitHubRepositoryIdentifier().toString(), urls, oAuthToken),
								analysisProfileIndex)).collect(Collectors.toList());

		return repositoriesWithAdminAccess;
	}

	/**
	 * True when at least one repository language appears in the "Melnevo.io (default)" profile.
	 * Matching is exact string equality against ELanguage readable names, so an empty language set
	 * always gives false. A storage failure counts as incompatible.
	 */
	private static boolean isMelnevoIOCompatibleRepository(Collection<String> projectLanguages,
															 AnalysisProfileIndex analysisProfileIndex) {
		try {
			// Example: if the profile's readable names are [Java, Python] and the repository
			// reports {Python, Shell}, the intersection is {Python} and the result is true.
			Collection<String> melnevoIOLanguages =
					analysisProfileIndex.getValue("Melnevo.io (default)").getLanguages()
							.stream().map(ELanguage::getReadableName).collect(Collectors.toList());
			return !CollectionUtils.intersectionSet(projectLanguages, melnevoIOLanguages).isEmpty();
		} catch (StorageException ex) {
			// The repository is then filtered out of the listing.
			LOGGER.error("Failed to fetch Melnevo IO analysis profile to perform compatibility check.");
			return false;
		}

	}

	private static boolean userIsOwner(OAuthTokenIndex.OAuthToken oAuthToken, GitHubRepository repository) {
		// Ownership is exact, case-sensitive equality between the token's username and the owner
		// part of the identifier.
		return oAuthToken.getUsername().equals(repository.getGitHubRepositoryIdentifier().getOwner());
	}

	/**
	 * Tries the configured servers in order and returns true on the first where the user is a
	 * collaborator with admin permission. A request failure is logged and the search moves on to
	 * the next server; false is returned if no server confirms admin permission.
	 */
	private static boolean isAdminRepository(GitHubRepository repository, OAuthTokenIndex.OAuthToken oAuthToken,
											 List<String> urls) {
		String repositoryIdentifier = repository.getGitHubRepositoryIdentifier().toString();
		for (String hostname : urls) {
			try {
				// A fresh client is built for each server from the user's token and that server's
				// URL.
				GitHubRequestClient requestClient = new GitHubRequestClient(oAuthToken.getToken(), hostname);
				// get() blocks until the collaborators request completes, and a request failure
				// arrives as ExecutionException, caught below. Only the first collaborator whose
				// login equals the username is examined.
				Optional<Collaborator> user = requestClient.getCollaborators(repositoryIdentifier).get().stream()
						.filter(collaborator -> collaborator.getLogin().equals(oAuthToken.getUsername())).findFirst();
				// A matching collaborator without admin permission does not end the search; the
				// remaining servers are still tried.
				if (user.isPresent() && user.get().getPermissions().isAdmin()) {
					return true;
				}
			} catch (IOException | InterruptedException | ExecutionException ex) {
				LOGGER.error("Failed to access collaborators of repository " + repositoryIdentifier + " with credentials" +
						" of user " + oAuthToken.getUsername() + ".", ex);
			}
		}
		return false;
	}

	/**
	 * Returns the language keys from the first server that reports a non-empty result, or an empty
	 * collection when none does.
	 */
	@GET
	@Path("languages")
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_REPOSITORIES_PERSPECTIVE)
	@Operation(summary = "Get programming languages of a Github repository", description = "Returns the languages a " +
			"repository contains source files for.", tags = {
			"Repositories"
	})
	public Collection<String> getLanguagesFromRepository(@QueryParam("project") String project) throws StorageException, IOException, ExecutionException {
		// A missing or empty project parameter fails with IOException before any token lookup or
		// request.
		if (StringUtils.isEmpty(project)) {
			throw new IOException("Query parameter $project has not been set.");
		}

		List<String> urls =
				getGitHubApplicationDescriptions().stream().map(description -> description.serverUrl).toList();
		OAuthTokenIndex.OAuthToken oAuthToken = getOAuthToken();

		return getLanguages(project, urls, oAuthToken);
	}

	/**
	 * Walks the servers in order and returns the key set of the first non-empty language map; an
	 * empty map or a failed request moves on to the next server. Example: with two URLs, if the
	 * first returns an empty map and the second {Java=1200, Shell=40}, the result is {Java, Shell}
	 * and the Long values are dropped.
	 */
	private static Set<String> getLanguages(String project, List<String> urls, OAuthTokenIndex.OAuthToken oAuthToken) {
		for (String hostname : urls) {
			try {
				Map<String, Long> languages = GitHubRequestClient.getWithTimeout(
						new GitHubRequestClient(oAuthToken.getToken(), hostname).getProjectLanguages(project));
				if (languages.keySet().isEmpty()) {
					continue;
				}

				// keySet() is a view backed by the map, not a copy.
				return languages.keySet();

			} catch (IOException | ExecutionException ignored) {
			}
		}

		// Also the result when no servers are configured.
		return Collections.emptySet();
	}

	/**
	 * Refuses creation once a configured project limit is reached, otherwise resolves the
	 * repository through the app installations and returns the new project's id as text.
	 */
	@POST
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_REPOSITORIES_PERSPECTIVE)
	@Operation(summary = "Create project for GitHub Repository", description = "Creates a Melnevo project for the " +
			"GitHub repository.", tags = {
			"Repositories"
	})
	public String createProjectFromGitHubRepository(@BeanParam GitHubRepositoryIdentifier repositoryIdentifier,
													@RequestBody(required = true) GitHubRepositorySettingsDescription repoSettings)
			throws StorageException, TriggerCompilationException, ProjectConfigurationException {

		// A value of -1 or less means no limit applies.
		int melnevoProjectLimit =
				MelnevoIOLimitOption.getProjectLimit(getIndexLayer().openGlobalIndex(ServerOptionIndex.class));

		// Example: a limit of 5 with 5 existing internal projects fails (5 <= 5); with 4 existing,
		// creation proceeds. A limit of 0 blocks every creation.
		if (melnevoProjectLimit > -1
				&& melnevoProjectLimit <= getIndexLayer().openProjectIndex().getAllInternalProjectIds().size()) {
			throw new InternalServerErrorException("Number of maximum projects for this Melnevo IO instance " +
					"reached. " +
					"Either delete projects or contact the Melnevo administrator to re-configure the Melnevo " +
					"instance.");
		}

		// The creator, and with it the token lookup, is built first, then the repository is
		// resolved. createProject runs only after both succeed.
		return createGitHubProjectCreator().createProject(getGitHubRepository(repositoryIdentifier), repositoryIdentifier,
				repoSettings).toString();
	}

	/**
	 * Package-visible so a test can substitute its own creator; reads the current user's token on
	 * each call.
	 */
	@VisibleForTesting
	GitHubProjectCreator createGitHubProjectCreator() throws StorageException {
		return new GitHubProjectCreator(serviceInfo, getOAuthToken());
	}

	@GET
	@Path("{project}/settings")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get the settings of a GitHub Repository project", description = "Get the voting settings of " +
			"the project.", tags = {
			"Repositories"
	})
	public GitHubRepositorySettingsDescription getProjectRepositorySettings() throws StorageException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		// Only the first GitHub-type connector is used. A project without one gets a 500 error
		// rather than default settings.
		ConnectorConfiguration gitHubConnector = projectConfiguration.getConnectors().stream()
				.filter(GitHubRepositoriesService::isGitHubConnector).findFirst().
				orElseThrow(() ->
						new InternalServerErrorException("The given project does not have a GitHub connector configured!")
				);

		// Boolean.parseBoolean gives false for null or any text other than "true" (ignoring case),
		// so an unset option reads as disabled.
		boolean votingEnabled =
				Boolean.parseBoolean(gitHubConnector.getOptionValue("Enable Voting for Findings"));
		boolean commentsEnabled =
				Boolean.parseBoolean(gitHubConnector.getOptionValue("Enable Detailed Line Comments for Findings"));

		return new GitHubRepositorySettingsDescription(votingEnabled, commentsEnabled);
	}

	@PUT
	@Path("{project}/settings")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Edit the settings of a GitHub Repository project", description = "Updates the voting " +
			"settings of the project.", tags = {
			"Repositories"
	})
	public void updateGitHubRepositorySettings(@RequestBody(required =
			true) GitHubRepositorySettingsDescription repoSettings) throws StorageException {
		MetaIndex projectMetaIndex = openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex.getValue(ProjectConfiguration.class);

		ConnectorConfiguration gitHubConnector = projectConfiguration.getConnectors().stream()
				.filter(GitHubRepositoriesService::isGitHubConnector).findFirst().
				orElseThrow(() ->
						new InternalServerErrorException("The given project does not have a GitHub connector configured!")
				);

		// The settings are applied to the connector object taken from projectConfiguration, which
		// is then stored as a whole.
		GitHubProjectCreator.applySettingsToConfiguration(gitHubConnector, repoSettings);

		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	private static boolean isGitHubConnector(ConnectorConfiguration connector) {
		// Compares the connector's type string with the readable name of the GitHub connector enum
		// value.
		return ERepositoryConnector.GITHUB.getReadableName().equals(connector.getType());
	}

	/**
	 * Tries the clients in order and uses the first one with an installation for the repository
	 * owner, searching that installation's repositories by name. A ServiceCallException becomes a
	 * 500, and finding no installation at all becomes a 400.
	 */
	private InstallationRepository getGitHubRepository(GitHubRepositoryIdentifier repository) throws StorageException {
		try {
			List<GithubMachineManClient> githubMachineManClients = getGithubMachineManClients();
			GitHubInstallationIndex githubInstallationIndex = openGlobalIndex(GitHubInstallationIndex.class);
			for (GithubMachineManClient client : githubMachineManClients) {
				Long installationId = GitHubClientHelper.findInstallationForOrganizationOrUser(
						repository.getOwner(), client, githubInstallationIndex);
				if (installationId == null) {
					continue;
				}

				// Returns from the first client with an installation for the owner; later clients
				// are not consulted.
				return client.getInstallationRepositories(installationId)
						.getRepositoryByName(repository.getName()).get();
			}
		} catch (ServiceCallException e) {
			throw new InternalServerErrorException("Communication with GitHub failed: " + e.getMessage(), e);
		}

		throw new BadRequestException("No permission to access " + repository + " or repository does not exist.");
	}
}
