package com.melnevo.index.repository.artifact_store.artifactory;

import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Connector descriptor for the archives of code in a folder of an Artifactory repository: each archive is a commit
 * ({@link ArtifactoryRepositoryConnection}). Its account's URI is the URL of the Artifactory server, its user name and
 * password are sent with the REST calls.
 */
@ConnectorDescriptor
public class ArtifactoryRepositoryConnectorDescriptor extends RepositoryConnectorDescriptorBase {

	/** The name of the single branch. */
	private static final String DEFAULT_BRANCH_NAME = "default";

	/** Option name for the account. */
	private static final String ACCOUNT_OPTION = "Account";

	/** Option name for the repository. */
	private static final String REPOSITORY_OPTION = "Repository";

	/** The account: the URL of the Artifactory server and the credentials of its user. */
	@ConfigExposed(name = ACCOUNT_OPTION, description = "The account: its URI is the URL of the Artifactory server, e.g. https://example.org/artifactory, its user name and password are sent with the REST calls.")
	protected AccountCredentials account;

	/** The repository and the folder in it that holds the archives. */
	@ConfigExposed(name = REPOSITORY_OPTION, description = "The repository and the folder in it that holds the archives, e.g. builds/app.")
	protected String repository;

	/** The credentials of the account, resolved on initialization. */
	private ExternalCredentials credentials;

	/** Constructor. */
	public ArtifactoryRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ARTIFACTORY, DEFAULT_BRANCH_NAME);
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected void initInternal(ConfigurationInitializationContext context) throws ProjectConfigurationException {
		super.initInternal(context);
		checkNotEmpty(account == null ? null : account.getAccountIdentifier(), ACCOUNT_OPTION);
		try {
			credentials = context.getExternalCredentialsProvider().getExternalCredentials(account.getAccountIdentifier());
		} catch (StorageException e) {
			throw new ProjectConfigurationException("Unable to load account: " + account.getAccountIdentifier(), e);
		}
		if (credentials == null) {
			throw new ProjectConfigurationException("No such account: " + account.getAccountIdentifier());
		}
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
		checkNotEmpty(repository, REPOSITORY_OPTION);
		trigger.addBlockParameter("account-identifier", account.getAccountIdentifier());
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
		return (credentials == null ? "" : StringUtils.stripSuffix(credentials.uri, "/")) + "/" + repository;
	}
}
