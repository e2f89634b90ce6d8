package com.melnevo.service.webhook;

import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import java.io.IOException;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.accounts.ExternalCredentials;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ConnectorUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.repository.base.RepositoryToTriggerMappingIndex;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for all webhooks which should start {@link MergeRequestUpdateTriggerBase}s.
 */
public abstract class GitManagementPlatformWebhookServiceBase extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	private final Class<? extends RepositoryChangeRetrieverBase> changeRetrieverClass;

	/**
	 * Should be specified with the {@link RepositoryChangeRetrieverBase} subclass that identifies the projects
	 * relevant for a webhook subclass.
	 *
	 * @param changeRetrieverClass The {@link RepositoryChangeRetrieverBase} a project's triggers must use for the
	 *                             project to be considered by the webhook which inherits this class.
	 */
	protected GitManagementPlatformWebhookServiceBase(Class<? extends RepositoryChangeRetrieverBase> changeRetrieverClass) {
		this.changeRetrieverClass = changeRetrieverClass;
	}

	/**
	 * Schedules merge request update triggers for the given merge request in all relevant projects.
	 */
	protected void scheduleMergeRequestUpdateTriggers(String repositoryHttpUrl, String repositoryName, long mergeRequestId,
													  Class<? extends MergeRequestUpdateTriggerBase<?, ?>> triggerClass,
													  @Nullable String webhookActor) throws StorageException {
		scheduleMergeRequestUpdateTriggers(repositoryHttpUrl, repositoryName, mergeRequestId, null, triggerClass, webhookActor);
	}

	protected void scheduleMergeRequestUpdateTriggers(String repositoryName, long mergeRequestId,
													  Class<? extends MergeRequestUpdateTriggerBase<?, ?>> triggerClass,
													  @Nullable String webhookActor) throws StorageException {
		scheduleMergeRequestUpdateTriggers(repositoryName, repositoryName, mergeRequestId, null, triggerClass, webhookActor);
	}

	/**
	 * Schedules merge request update triggers for the given merge request. All projects which have a trigger for the
	 * given repositoryHttpUrl that uses the changeRetrieverClass are considered relevant, unless the webhook was
	 * caused by the user configured for the project's connector.
	 */
	protected void scheduleMergeRequestUpdateTriggers(String repositoryHttpUrl, String repositoryName, long mergeRequestId,
													  String extraJobParameter,
													  Class<? extends MergeRequestUpdateTriggerBase<?, ?>> triggerClass,
													  @Nullable String webhookActor) throws StorageException {
		runForEachProjectWithRepository(repositoryHttpUrl, (projectInfo, projectStorageSystem) -> {
			String parameter = MergeRequestUpdateTriggerBase.buildJobParameter(
					new MergeRequestIdentifier(repositoryName, mergeRequestId), extraJobParameter
			);

			JobDescriptor job = new JobDescriptor(projectInfo.getInternalId(), projectInfo.getPrimaryPublicId(), triggerClass,
					(CommitDescriptor) null,
					parameter, "Update for merge request '" + mergeRequestId + "' received via web hook."
			);
			try {
				SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), job);
			} catch (StorageException e) {
				LOGGER.error("Failed to run update job for merge request " + mergeRequestId + " in repository " + repositoryName, e);
			}
		}, webhookActor);
	}

	/**
	 * Deletes the merge request with the given identifier in all projects configured to use the
	 * changeRetrieverClass.
	 */
	protected void deleteMergeRequestsFromIndex(MergeRequestIdentifier identifier) throws StorageException {
		runForEachProjectWithRepository(identifier.repositoryName, (projectInfo, projectStorageSystem) -> {
			try {
				MergeRequestIndex mergeRequestIndex = projectStorageSystem
						.openProjectIndex(MergeRequestIndex.class, null);
				mergeRequestIndex.removeMergeRequest(identifier);
			} catch (StorageException e) {
				LOGGER.error("Failed to delete merge request " + identifier.id + " from " + identifier.repositoryName + ": " +
						e.getMessage(), e);
			}
		}, null);
	}

	private void runForEachProjectWithRepository(String repositoryHttpUrl,
												 BiConsumer<ProjectInfo, ProjectStorageSystem> projectAndProjectStorageSystemConsumer,
												 @Nullable String webhookActor) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			if (projectInfo.isDeletingOrReanalyzing() || hookWasCalledByMelnevo(projectInfo, webhookActor)) {
				continue;
			}

			try (ProjectStorageSystem projectStorageSystem = getProjectStorageSystem(projectInfo)) {
				if (hasGitManagementPlatformChangeRetriever(projectStorageSystem, repositoryHttpUrl)) {
					projectAndProjectStorageSystemConsumer.accept(projectInfo, projectStorageSystem);
				}
			}
		}
	}

	/**
	 * Returns true, if one of the project's repository connectors of the type given by
	 * {@link #getRepositoryConnectorType()} is configured to ignore webhooks from its configured user and that user
	 * is the one who caused the webhook.
	 */
	private boolean hookWasCalledByMelnevo(ProjectInfo projectInfo, @Nullable String webhookActor) throws StorageException {
		ERepositoryConnector repositoryConnectorType = getRepositoryConnectorType();
		if (repositoryConnectorType != null && webhookActor != null) {

			List<ConnectorConfiguration> relevantVotingConnectors =
					ConnectorUtils.getRepositoryConnectors(
							getProjectStorageSystem(projectInfo).openProjectIndex(MetaIndex.class, null),
							repositoryConnectorType
					);
			for (ConnectorConfiguration connector : relevantVotingConnectors) {
				if (isConfiguredWithHookCallingUser(connector, webhookActor)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the {@link ERepositoryConnector} whose connectors should be checked for being configured with the
	 * username which called a webhook.
	 *
	 * @return The {@link ERepositoryConnector} to check, or null to skip this check.
	 */
	protected ERepositoryConnector getRepositoryConnectorType() {
		return null;
	}

	/**
	 * Returns true, if the connector is configured to ignore webhooks from its configured user and the username of
	 * its external credentials is the same as the user which called the webhook.
	 */
	protected boolean isConfiguredWithHookCallingUser(ConnectorConfiguration loadedConnector, @NonNull String webhookActor) throws StorageException {
		if (!Boolean.parseBoolean(loadedConnector.getOptionValue("Ignore webhooks from configured user"))) {
			return false;
		}
		ExternalCredentials credentials = getExternalCredentialsForConnector(loadedConnector);
		if (StringUtils.isEmpty(credentials.username)) {
			return false;
		}
		return credentials.username.equals(webhookActor);
	}

	private boolean hasGitManagementPlatformChangeRetriever(ProjectStorageSystem projectStorageSystem,
															String repositoryHttpUrl) throws StorageException {
		RepositoryToTriggerMappingIndex mappingIndex = projectStorageSystem
				.openProjectIndex(RepositoryToTriggerMappingIndex.class, null);
		TriggerIndex triggerIndex = projectStorageSystem.openProjectIndex(TriggerIndex.class, null);

		List<String> triggerNamesForURL = mappingIndex.getTriggerNamesForURL(repositoryHttpUrl);
		List<String> triggerDescriptions = triggerIndex.getTriggers(triggerNamesForURL);

		for (String triggerDescription : triggerDescriptions) {
			try {
				String triggerClassName = TriggerCompiler.parseTriggerClassExpression(
						StringUtils.getFirstLine(triggerDescription));
				if (!triggerClassName.equals(changeRetrieverClass.getName())) {
					continue;
				}
				return true;
			} catch (IOException e) {
				CCSMAssert.fail("Invalid trigger description.", e);
			}
		}
		return false;
	}

	private ExternalCredentials getExternalCredentialsForConnector(ConnectorConfiguration loadedConnector) throws StorageException {
		String accountIdentifier = loadedConnector.getOptionValue("Account");

		if (accountIdentifier == null) {
			throw new StorageException("Could not find external credentials for connector with id: " +
					loadedConnector.getIdentifier() + ". This should never happen.");
		}

		ExternalCredentials externalCredentials = openGlobalIndex(ExternalCredentialsIndex.class)
				.getExternalCredentials(accountIdentifier);

		if (externalCredentials == null) {
			throw new StorageException("Could not find external credentials with account identifier " + accountIdentifier +
					". This should never happen.");
		}

		return externalCredentials;
	}

}
