package com.melnevo.index.repository.git.github;

import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.core.authenticate.github.GithubMachineManClient;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connector to a Git repository hosted on GitHub: without an account it fetches with the token of the GitHub App
 * installed for the repository's owner (if a configured app of the server has an installation for it).
 */
public class GitHubRepositoryConnector extends GitRepositoryConnector {

	/** The installations of the GitHub Apps. */
	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private GitHubInstallationIndex installationIndex;

	/** Constructor for triggers, which set the fields. */
	public GitHubRepositoryConnector() {
		// fields are injected
	}

	/** Constructor from the connector's descriptor. */
	public GitHubRepositoryConnector(GitHubRepositoryConnectorDescriptor descriptor,
			GitRepositoryInfoIndex gitInfoIndex, ServerOptionIndex serverOptionIndex,
			GitHubInstallationIndex installationIndex, AccessTokenIndex accessTokenIndex,
			PostponedRollbackIndex postponedRollbackIndex, IBranchingLayer branchPointerLayer) {
		super(descriptor, gitInfoIndex, serverOptionIndex, accessTokenIndex, postponedRollbackIndex,
				branchPointerLayer);
		this.installationIndex = installationIndex;
	}

	/** {@inheritDoc} Without an account, the token of the app installation for the owner is used. */
	@Override
	protected @Nullable CredentialsProvider getCredentialsProvider() throws RepositoryException {
		if (!StringUtils.isEmpty(accountIdentifier)) {
			return super.getCredentialsProvider();
		}
		String[] path = StringUtils.stripSuffix(repositoryUrl, ".git").split("/");
		String owner = path[path.length - 2];
		try {
			for (GitHubApplicationDescription app : GitHubUtils.loadAllConfiguredApplications(serverOptionIndex)) {
				Long installationId = installationIndex.getInstallationId(app.serverUrl, owner);
				if (repositoryUrl.startsWith(app.serverUrl) && installationId != null) {
					return new UsernamePasswordCredentialsProvider("x-access-token",
							new GithubMachineManClient(app, accessTokenIndex).getInstallationToken(installationId));
				}
			}
		} catch (StorageException | ServiceCallException e) {
			throw new RepositoryException("Could not obtain the GitHub App's token for " + owner + ": " + e.getMessage(),
					e);
		}
		return null;
	}
}
