package com.melnevo.index.repository.git.common;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;

/**
 * Updates a merge request of a repository hosted on a Git platform: the project's connector of the platform whose
 * repository the merge request names, by its platform name or a name mapped to its triggers (or its only one), reads
 * it through the platform's REST API.
 */
public abstract class GitPlatformMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<JsonNode, GitPlatformRepositoryConnectorDescriptorBase> {

	/** The platform. */
	private final ERepositoryConnector connectorType;

	/** The connector the merge request was fetched with. */
	private GitPlatformRepositoryConnectorDescriptorBase connector;

	/** Constructor. */
	protected GitPlatformMergeRequestUpdateTrigger(ERepositoryConnector connectorType) {
		this.connectorType = connectorType;
	}

	/** Returns the project's connector of the platform for the merge request's repository. */
	@Override
	protected GitPlatformRepositoryConnectorDescriptorBase createClient(MergeRequestIdentifier identifier,
			@Nullable String extraParameter) throws Exception {
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(indexLayer,
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class));
		ProjectStorageSystem storageSystem = indexLayer
				.openNonCommitResolvingProjectStorageSystem(jobDescriptor.getInternalProjectId());
		RepositoryToTriggerMappingIndex mappingIndex = storageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		List<String> triggersOfRepository = mappingIndex.getTriggerNamesForURL(identifier.repositoryName);
		List<GitPlatformRepositoryConnectorDescriptorBase> connectors = new ArrayList<>();
		for (ConnectorConfiguration connector : ConnectorUtils
				.getRepositoryConnectors(storageSystem.openProjectIndex(MetaIndex.class, null), connectorType)) {
			GitPlatformRepositoryConnectorDescriptorBase descriptor = (GitPlatformRepositoryConnectorDescriptorBase) ConnectorUtils
					.loadConnector(connector, context, jobDescriptor.getInternalProjectId());
			// a web hook may name the repository by another name that the connector maps (e.g. by UUIDs)
			if (descriptor.getPlatformRepositoryName().equalsIgnoreCase(identifier.repositoryName) || !Collections
					.disjoint(triggersOfRepository, mappingIndex.getTriggerNamesForURL(descriptor.getRepositoryUrl()))) {
				return descriptor;
			}
			connectors.add(descriptor);
		}
		if (connectors.size() != 1) {
			throw new IllegalStateException("No " + connectorType.getReadableName() + " connector of project "
					+ jobDescriptor.getPublicProjectId() + " reads " + identifier.repositoryName);
		}
		return connectors.get(0);
	}

	@Override
	protected Optional<JsonNode> fetchMergeRequest(GitPlatformRepositoryConnectorDescriptorBase connector,
			MergeRequestIdentifier identifier) throws Exception {
		this.connector = connector;
		return connector.fetchMergeRequest(connector.createClient(), identifier.id);
	}

	@Override
	protected MergeRequest toMergeRequest(MergeRequestIdentifier identifier, JsonNode platformMergeRequest) {
		return connector.toMergeRequest(identifier, platformMergeRequest);
	}
}
