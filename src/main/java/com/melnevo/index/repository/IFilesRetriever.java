package com.melnevo.index.repository;

import java.util.Collection;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;

/** Lists the files of the repository a connector configuration points to, for a preview. */
public interface IFilesRetriever {

	/** Returns the paths of the files in the repository, relative to its root. */
	Collection<String> fetchFiles(ProjectMetaInfo projectMetaInfo, String username,
			@Nullable ExternalCredentials credentials, ConnectorConfiguration connectorConfiguration)
			throws StorageException, RepositoryException, ProjectConfigurationException;

	/** Information about the project the connector belongs to; it may still be in creation. */
	class ProjectMetaInfo {

		/** The internal ID of the project or <code>null</code> if it is still in creation. */
		private final @Nullable InternalProjectId internalProjectId;

		/** The stored configuration of the project or <code>null</code>. */
		private final @Nullable ProjectConfiguration lastProjectConfiguration;

		/** Constructor for a project without stored configuration. */
		public ProjectMetaInfo(@Nullable InternalProjectId internalProjectId) {
			this(internalProjectId, null);
		}

		/** Constructor. */
		public ProjectMetaInfo(@Nullable InternalProjectId internalProjectId,
				@Nullable ProjectConfiguration lastProjectConfiguration) {
			this.internalProjectId = internalProjectId;
			this.lastProjectConfiguration = lastProjectConfiguration;
		}

		/** Returns the internal ID of the project or <code>null</code>. */
		public @Nullable InternalProjectId getInternalProjectId() {
			return internalProjectId;
		}

		/** Returns the stored configuration of the project or <code>null</code>. */
		public @Nullable ProjectConfiguration getLastProjectConfiguration() {
			return lastProjectConfiguration;
		}
	}
}
