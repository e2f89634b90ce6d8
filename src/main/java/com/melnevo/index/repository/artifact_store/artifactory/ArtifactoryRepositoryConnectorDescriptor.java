package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;

/**
 * Connector descriptor for the archives of code in a folder of an Artifactory repository: each archive is a commit
 * ({@link ArtifactoryRepositoryConnection}).
 */
@ConnectorDescriptor
public class ArtifactoryRepositoryConnectorDescriptor extends RepositoryConnectorDescriptorBase {

	/** The name of the single branch. */
	private static final String DEFAULT_BRANCH_NAME = "default";

	/** Option name for the server URL. */
	private static final String SERVER_URL_OPTION = "Server URL";

	/** Option name for the repository. */
	private static final String REPOSITORY_OPTION = "Repository";

	/** The URL of the Artifactory server. */
	@ConfigExposed(name = SERVER_URL_OPTION, description = "The URL of the Artifactory server, e.g. https://example.org/artifactory.")
	protected String serverUrl;

	/** The repository and the folder in it that holds the archives. */
	@ConfigExposed(name = REPOSITORY_OPTION, description = "The repository and the folder in it that holds the archives, e.g. builds/app.")
	protected String repository;

	/** Constructor. */
	public ArtifactoryRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ARTIFACTORY, DEFAULT_BRANCH_NAME);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return ArtifactoryChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getContentUpdaterBlockName() {
		return ArtifactoryContentUpdater.class.getName();
	}

	/** Returns the name of the archive index of the repository. */
	private String getArchiveIndexName() {
		return repositoryIdentifier + "-" + ArtifactoryRepositoryConnector.ARCHIVE_INDEX_NAME;
	}

	/** {@inheritDoc} */
	@Override
	protected void setCommonParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		checkNotEmpty(serverUrl, SERVER_URL_OPTION);
		checkNotEmpty(repository, REPOSITORY_OPTION);
		trigger.addBlockParameter(ArtifactoryRepositoryConnector.SERVER_URL_PARAMETER, serverUrl);
		trigger.addBlockParameter(ArtifactoryRepositoryConnector.REPOSITORY_PARAMETER, repository);
		super.setCommonParameters(trigger);
		trigger.renameIndex(ArtifactoryRepositoryConnector.ARCHIVE_INDEX_NAME, getArchiveIndexName());
	}

	/** {@inheritDoc} */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		proxy.createProjectIndex(ArtifactoryArchiveIndex.class, getArchiveIndexName());
	}

	/** {@inheritDoc} */
	@Override
	protected boolean validateRevision(String revision) {
		// Revisions are archive paths, which no start or end revision names.
		return false;
	}

	/** {@inheritDoc} */
	@Override
	protected String getRepositoryUrl() {
		return serverUrl + "/" + repository;
	}
}
