package com.melnevo.index.repository.git.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.merge_request.EMergeRequestStatus;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestDeltaIndex;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base of the descriptors of Git hosting platforms: the Git connector over the platform's clone URL of a repository
 * (named by the option "Repository name" on the server that the account's URI names), plus the platform's REST API,
 * from which the merge-request update triggers read the merge requests. Projects with such a connector hold the
 * merge-request indexes, and the platform's web hooks find them by the repository's clone URL or platform name.
 */
public abstract class GitPlatformRepositoryConnectorDescriptorBase extends GitRepositoryConnectorDescriptor {

	/** Name of the option of the repository's name. */
	public static final String REPOSITORY_NAME_OPTION = "Repository name";

	/** The repository's name on the platform (e.g. owner/name). */
	@ConfigExposed(name = REPOSITORY_NAME_OPTION, description = "The name of the repository on the platform, e.g. owner/name.")
	protected String repositoryName;

	/** Whether the web hooks caused by the account's user are ignored. */
	@ConfigExposed(name = "Ignore webhooks from configured user", description = "Whether web hooks caused by the account's user are ignored.")
	protected boolean ignoreOwnWebhooks = false;

	/** JSON pointers into a merge request of the platform: title, source branch, target branch and state. */
	private final String[] mergeRequestFields;

	/** The state of an open merge request. */
	private final String openState;

	/**
	 * Constructor.
	 *
	 * @param mergeRequestFields JSON pointers to the title, source branch, target branch and state of a merge request.
	 */
	protected GitPlatformRepositoryConnectorDescriptorBase(ERepositoryConnector connectorType, String defaultBranchName,
			String openState, String... mergeRequestFields) {
		super(connectorType, defaultBranchName);
		this.openState = openState;
		this.mergeRequestFields = mergeRequestFields;
	}

	/** Returns the URL of the platform's server (ending in a slash): the account's URI. */
	public String getServerUrl() {
		return credentials == null ? "" : StringUtils.ensureEndsWith(credentials.uri, "/");
	}

	/** @see #repositoryName */
	public String getRepositoryName() {
		return repositoryName;
	}

	/** Returns the name under which the platform's web hooks and merge requests name the repository. */
	public String getPlatformRepositoryName() {
		return repositoryName;
	}

	/** {@inheritDoc} The server's URL and the repository's name are filled in. */
	@Override
	public @Nullable String getCommitLinkTemplate() {
		return fillTemplate(commitLinkTemplate);
	}

	/** {@inheritDoc} The server's URL and the repository's name are filled in. */
	@Override
	public @Nullable String getCommitInMergeRequestLinkTemplate() {
		return fillTemplate(commitInMergeRequestLinkTemplate);
	}

	private @Nullable String fillTemplate(@Nullable String template) {
		if (template == null) {
			return null;
		}
		return template.replace("{serverUrl}", getServerUrl()).replace("{repositoryName}", repositoryName);
	}

	/** Returns the repository's path on the server below the server URL for cloning: the repository name with ".git". */
	protected String getClonePath() {
		return repositoryName + ".git";
	}

	/** Returns the URL of the platform's REST API. */
	protected abstract String getApiUrl();

	/** Returns the path of the merge request with the number below the API URL. */
	protected abstract String getMergeRequestPath(long id);

	/** {@inheritDoc} */
	@Override
	public String getRepositoryUrl() {
		return getServerUrl() + getClonePath();
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException("Please enter the repository's name.");
		}
		super.validate();
	}

	/** Returns a client of the platform's REST API with the connector's account. */
	public GitPlatformClient createClient() {
		return new GitPlatformClient(getApiUrl(), credentials);
	}

	/** Reads the merge request with the number from the platform; empty if it does not exist. */
	public Optional<JsonNode> fetchMergeRequest(GitPlatformClient client, long id) throws ServiceCallException {
		return client.get(getMergeRequestPath(id));
	}

	/** Converts the platform's merge request. */
	public MergeRequest toMergeRequest(MergeRequestIdentifier identifier, JsonNode mergeRequest) {
		return new MergeRequest(identifier, mergeRequest.at(mergeRequestFields[0]).asText(),
				toBranchName(mergeRequest.at(mergeRequestFields[1]).asText()),
				toBranchName(mergeRequest.at(mergeRequestFields[2]).asText()),
				openState.equals(mergeRequest.at(mergeRequestFields[3]).asText()) ? EMergeRequestStatus.OPEN
						: EMergeRequestStatus.OTHER);
	}

	/** Returns the branch name of a ref (refs/heads/ is dropped). */
	private static String toBranchName(String ref) {
		return StringUtils.stripPrefix(ref, "refs/heads/");
	}

	/** Creates the indexes of the repository and the merge-request indexes of the project. */
	@Override
	protected void createIndexes(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		super.createIndexes(proxy);
		proxy.createProjectIndex(MergeRequestIndex.class);
		proxy.createProjectIndex(MergeRequestDeltaIndex.class);
	}

	/** {@inheritDoc} Also maps the platform's name of the repository, by which some web hooks name it. */
	@Override
	protected void storeConfigurationDataInternal(ProjectStorageSystem storageSystem) throws StorageException {
		super.storeConfigurationDataInternal(storageSystem);
		mapRepositoryName(storageSystem, getPlatformRepositoryName());
	}

	/** Maps the name of the repository to the triggers its URL is mapped to. */
	protected void mapRepositoryName(ProjectStorageSystem storageSystem, String name) throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = storageSystem.openProjectIndex(
				RepositoryToTriggerMappingIndex.class, null);
		for (String triggerName : mappingIndex.getTriggerNamesForURL(getRepositoryUrl())) {
			mappingIndex.insertMapping(name, triggerName);
		}
	}
}
