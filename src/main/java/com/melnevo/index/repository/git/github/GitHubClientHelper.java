package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.github.dto.Installation;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/** Helps to find the installation of a GitHub app through which a repository is accessed. */
public class GitHubClientHelper {

	private GitHubClientHelper() {
		// utility class
	}

	/**
	 * Returns the id of the installation of the client's app for the organization or user, or null if the app has
	 * none. Of the installations known for that name, the first one the app can obtain a token for is the app's.
	 */
	public static @Nullable Long findInstallationForOrganizationOrUser(String organizationOrUser,
			GithubMachineManClient client, GitHubInstallationIndex installationIndex) throws StorageException {
		for (long installationId : installationIndex.getInstallationIdsForOrganizationOrUser(organizationOrUser)) {
			try {
				client.getInstallationRepositories(installationId);
				return installationId;
			} catch (ServiceCallException e) {
				// an installation of another app, or no longer installed
			}
		}
		return null;
	}

	/** Records all installations of the client's app in the index. */
	public static void performFullSynchronisationWithClient(GitHubInstallationIndex installationIndex,
			GithubMachineManClient client) throws StorageException, ServiceCallException {
		for (Installation installation : client.getAppInstallations()) {
			installationIndex.addInstallation(client.getServerUrl(), installation.getAccountName(), installation.getId(),
					installation.getAppId());
		}
	}
}
