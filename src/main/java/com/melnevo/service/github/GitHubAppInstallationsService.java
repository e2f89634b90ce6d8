package com.melnevo.service.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;
import com.melnevo.index.repository.git.github.GitHubClientHelper;
import com.melnevo.index.repository.git.github.GitHubInstallationIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Provides information about GitHub App Installations for the User that is currently logged in.
 * <p>
 * For this to work a user must connect MelneVo with GitHub OAuth.
 */
@Path("api/github/")
public class GitHubAppInstallationsService extends GitHubServiceBase {

	/**
	 * Returns the information about all installs according to the configured machine users.
	 */
	@GET
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_REPOSITORIES_PERSPECTIVE)
	@Operation(summary = "Get GitHub App Infos", description = "Returns information about the installed GitHub Apps the current user has access to.", tags = {
			"Repositories"})
	@Path("app-installations")
	public AppInstallationInfo getInstallations() throws StorageException, ServiceCallException {
		List<GithubMachineManClient> githubMachineManClients = getGithubMachineManClients();
		for (int i = 0; i < githubMachineManClients.size(); i++) {

			OAuthTokenIndex.OAuthToken oAuthToken = getOAuthToken();

			GithubMachineManClient client = githubMachineManClients.get(i);
			List<Installation> userInstallations = client.getUserInstallations(oAuthToken.getToken());

			userInstallations = CollectionUtils.filter(userInstallations,
					((installation) -> installation.getTargetType().equals("Organization")
							|| installation.getTargetType().equals("User") && installation.getAccountName()
							.equals(oAuthToken.getUsername())));
			List<AppInstallation> appInstallations = CollectionUtils.map(userInstallations,
					((Installation installation) -> new AppInstallation(installation.getId(), installation.getAccountName())));
			if (!userInstallations.isEmpty() && (!appInstallations.isEmpty() || i == githubMachineManClients.size())) {
				return new AppInstallationInfo(
						getGitHubApplicationDescriptions().stream().map(description -> description.urlName).toList(),
						appInstallations);
			}
		}

		return new AppInstallationInfo("", new ArrayList<>());
	}

	@GET
	@Operation(summary = "Collect URLs of all installed GitHub Apps.", description = "Returns URLs by setup GitHub Apps.", tags = {
			"Repositories"})
	@RequiresNoPermission
	@Path("urls")
	public String[] getGitHubAppUrls() throws StorageException {
		return getGitHubApplicationDescriptions().stream().map(app -> app.serverUrl).distinct()
				.toArray(String[]::new);
	}

	@GET
	@Operation(summary = "Get Repositories the GitHub App has Access to", description = "Returns list of repositories of the installed GitHub App.", tags = {
			"Repositories"})
	@RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
	@Path("repositories")
	public String[] getGitHubInstallationRepositories(@QueryParam("appId") String appId)
			throws StorageException, ServiceCallException {
		GitHubInstallationIndex gitHubInstallationIndex = openGlobalIndex(GitHubInstallationIndex.class);
		GithubMachineManClient githubMachineManClient = getGithubMachineManClient(appId);

		// All installation ids for this app are known after a full synchronisation with the app's client.
		GitHubClientHelper.performFullSynchronisationWithClient(gitHubInstallationIndex, githubMachineManClient);

		List<Long> installationIds = gitHubInstallationIndex.getInstallationIdsForAppId(Long.parseLong(appId));

		List<InstallationRepository> repositories = new ArrayList<>();
		for (long id : installationIds) {
			repositories.addAll(githubMachineManClient.getInstallationRepositories(id).getRepositories());
		}

		return repositories.stream().map(repository -> repository.getOwner() + "/" + repository.getName())
				.toArray(String[]::new);
	}

	/**
	 * Contains info about all installations of MelneVo by all Apps.
	 */
	@ExportToTypeScript
	protected static class AppInstallationInfo {

		/** The ids to call the GitHub apis with. */
		@JsonProperty("urlName")
		protected final List<String> urls;

		/** Contains the data about the installs of the github app in user and orga repositories. */
		@JsonProperty("installations")
		protected final List<AppInstallation> installations;

		private AppInstallationInfo(String urlName, List<AppInstallation> installations) {
			this.urls = Collections.singletonList(urlName);
			this.installations = installations;
		}

		private AppInstallationInfo(List<String> urls, List<AppInstallation> installations) {
			this.urls = urls;
			this.installations = installations;
		}
	}

	/**
	 * Contains info about the installation of the github app in an organisation or the personal repositories.
	 */
	@ExportToTypeScript
	protected static class AppInstallation {
		/**
		 * Internal Git Hub id.
		 */
		@JsonProperty("id")
		protected final long id;

		/**
		 * An organisation or user the app is installed in.
		 */
		@JsonProperty("userOrOrganization")
		protected final String userOrOrganization;

		private AppInstallation(long id, String userOrOrganization) {
			this.id = id;
			this.userOrOrganization = userOrOrganization;
		}
	}
}
