package com.melnevo.index.repository;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Lists the branches of the repository a connector configuration points to, for a preview. */
public interface IBranchRetriever {

	/** Returns the names of the branches in the repository. */
	Collection<String> fetchBranches(boolean projectExists, String username, @Nullable ExternalCredentials credentials,
			ConnectorConfiguration connectorConfiguration)
			throws StorageException, RepositoryException, ProjectConfigurationException;
}
