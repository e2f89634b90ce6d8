package com.melnevo.index.repository.git.bitbucket.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.repository.git.common.GitPlatformRepositoryConnectorDescriptorBase;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptor;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.client.ServiceCallException;

/**
 * Descriptor of the connector to a Git repository hosted on Bitbucket Cloud: the account's URI is the server's URL, the
 * repository is read through its clone URL and its pull requests through the REST API.
 */
@ConnectorDescriptor
public class BitbucketCloudRepositoryConnectorDescriptor extends GitPlatformRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Constructor. */
	public BitbucketCloudRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET, "master", "OPEN", "/title", "/source/branch/name", "/destination/branch/name", "/state");
		commitLinkTemplate = "{serverUrl}{repositoryName}/commits/{revision}";
		commitInMergeRequestLinkTemplate = "{serverUrl}{repositoryName}/pull-requests/{mergeRequestId}/commits/{revision}";
		autoExpose();
	}

	/** {@inheritDoc} */
	@Override
	protected String getChangeRetrieverBlockName() {
		return BitbucketCloudChangeRetriever.class.getName();
	}

	/** {@inheritDoc} */
	@Override
	protected String getApiUrl() {
		return getServerUrl().equals("https://bitbucket.org/") ? "https://api.bitbucket.org/2.0/" : getServerUrl() + "2.0/";
	}

	/** {@inheritDoc} */
	@Override
	protected String getMergeRequestPath(long id) {
		return "repositories/" + repositoryName + "/pullrequests/" + id;
	}

	/**
	 * {@inheritDoc} Bitbucket Cloud's web hooks name the repository by the UUIDs of its workspace and itself, which
	 * the REST API tells; they are mapped as well.
	 */
	@Override
	protected void storeConfigurationDataInternal(ProjectStorageSystem storageSystem) throws StorageException {
		super.storeConfigurationDataInternal(storageSystem);
		try {
			Optional<JsonNode> repository = createClient().get("repositories/" + repositoryName);
			if (repository.isPresent()) {
				mapRepositoryName(storageSystem, repository.get().at("/workspace/uuid").asText() + "/"
						+ repository.get().path("uuid").asText());
			}
		} catch (ServiceCallException e) {
			LOGGER.warn("Could not read the UUIDs of " + repositoryName + " for its web hooks: " + e.getMessage());
		}
	}
}
