package com.melnevo.index.repository;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptorBase;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;

/** Creates the {@link IBranchRetriever} for a repository connector. */
public class BranchesRetrieverFactory {

	/**
	 * Returns the branch retriever for the connector or <code>null</code> if the connector offers no
	 * branch preview. A file system repository has the single default branch.
	 */
	public static @Nullable IBranchRetriever getBranchRetriever(ConnectorConfiguration connectorConfiguration,
			ERepositoryConnector repositoryConnector, GlobalStorageSystem globalStorageSystem) {
		if (repositoryConnector == ERepositoryConnector.FILE_SYSTEM) {
			return (projectExists, username, credentials, configuration) -> List
					.of(FileSystemRepositoryConnectorDescriptorBase.DEFAULT_BRANCH_NAME);
		}
		return null;
	}
}
