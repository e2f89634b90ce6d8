/*
 * Shared base for the GitHub REST services. It reads the configured GitHub applications from
 * server options, builds one machine client per application against the global access-token index,
 * and looks up the current user's stored OAuth token. getGithubRepositories combines these: for
 * every client it lists the installations visible to the user's token and gathers their
 * repositories. It marks each repository as analyzed when a project with its derived id exists.
 * The helpers reopen the global indexes they need on each call.
 */
package com.melnevo.service.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.OAuthTokenIndex;
import com.melnevo.core.authenticate.github.dto.Installation;
import com.melnevo.core.authenticate.index.AccessTokenIndex;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotAuthorizedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.collections.CollectionUtils;

public abstract class GitHubServiceBase extends ApiBase {

	/**
	 * One client per configured application, in configuration order, all sharing the same
	 * access-token index.
	 */
	protected List<GithubMachineManClient> getGithubMachineManClients() throws StorageException {
		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class);
		return CollectionUtils.map(getGitHubApplicationDescriptions(),
				description -> new GithubMachineManClient(description, accessTokenIndex));
	}

	/**
	 * Selects the application whose appId equals the argument, taking the first if several match.
	 * An unknown id is reported as a StorageException.
	 */
	protected GithubMachineManClient getGithubMachineManClient(String appId) throws StorageException {
		Optional<GitHubApplicationDescription> applicationDescription =
				getGitHubApplicationDescriptions().stream().filter(gitHubApplicationDescription -> gitHubApplicationDescription.appId.equals(appId))
						.findFirst();
		if (applicationDescription.isEmpty()) {
			throw new StorageException("No GitHub application for " + appId + " installed.");
		}

		AccessTokenIndex accessTokenIndex = openGlobalIndex(AccessTokenIndex.class);
		return new GithubMachineManClient(applicationDescription.get(), accessTokenIndex);
	}

	protected OAuthTokenIndex.OAuthToken getOAuthToken() throws StorageException {
		OAuthTokenIndex oAuthTokenIndex = openGlobalIndex(OAuthTokenIndex.class);
		// The token is keyed by the logged-in user's username, and a missing entry becomes a 401
		// through NotAuthorizedException.
		Optional<OAuthTokenIndex.OAuthToken> userOAuthToken = oAuthTokenIndex.getUserOAuthToken(getUser().getUsername());
		if (userOAuthToken.isEmpty()) {
			throw new NotAuthorizedException("No valid GitHub OAuth token found for " + getUser().getUsername() +
					"!");
		}
		return userOAuthToken.get();
	}

	protected List<GitHubApplicationDescription> getGitHubApplicationDescriptions() throws StorageException {
		ServerOptionIndex optionIndex = openGlobalIndex(ServerOptionIndex.class);
		return GitHubUtils.loadAllConfiguredApplications(optionIndex);
	}

	/**
	 * Results are appended client by client in client order. A repository reachable through two
	 * clients appears twice.
	 */
	protected static List<GitHubRepository> getGithubRepositories(List<GithubMachineManClient> githubMachineManClients,
																  OAuthTokenIndex.OAuthToken oAuthToken, ProjectIndex projectIndex) throws ServiceCallException, StorageException {
		List<GitHubRepository> repositories = new ArrayList<>();

		for (GithubMachineManClient client : githubMachineManClients) {
			// A ServiceCallException here aborts the whole listing.
			List<Installation> userInstallations = client.getUserInstallations(oAuthToken.getToken());

			List<GitHubRepository> clientRepositories = userInstallations.parallelStream()
					.flatMap(installation -> {
						// Checked exceptions cannot leave the lambda, so they are wrapped in
						// InternalServerErrorException, which ends the stream and the request.
						try {
							return client.getInstallationRepositories(installation.getId()).getRepositories().stream();
						} catch (StorageException | ServiceCallException e) {
							throw new InternalServerErrorException(e);
						}
					})
					.map(GitHubRepository::from)
					.collect(Collectors.toList());
			repositories.addAll(clientRepositories);

			// A client that yielded no repositories needs no analyzed lookup.
			if (clientRepositories.isEmpty()) {
				continue;
			}

			// This runs after addAll, but the same objects sit in repositories, so the flags set
			// here show in the returned list.
			for (GitHubRepository repository : clientRepositories) {
				PublicProjectId projectId = repository.getGitHubRepositoryIdentifier().buildProjectId();
				// analyzed is true exactly when the project index resolves the id built from owner
				// and name, such as "GitHub-owner-name" after sanitizing.
				repository.setAnalyzed(projectIndex.tryResolveProject(projectId).isPresent());
			}
		}

		return repositories;
	}

}
