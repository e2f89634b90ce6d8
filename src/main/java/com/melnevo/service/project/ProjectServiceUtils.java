/*
 * Static helpers for the project REST services. The re-analysis path marks the project as
 * reanalyzing, refreshes its analysis profile, optionally validates the profile and connectors,
 * and then resumes the project's scheduling and queues a re-analysis job; a
 * ProjectConfigurationException rolls the flag back and becomes an HTTP 400. The connector
 * comparison groups connectors by type plus identifier and compares connectors with the same key
 * by position. It does so by reflecting over fields annotated with ConfigExposed, then compares
 * issue tracker counts. Identifier validation messages are turned into a bad request.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.ProjectValidationUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.accounts.ExternalCredentialsIndex;
import org.solmerio.engine.index.accounts.IExternalCredentialsProvider;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigExposed;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.reflect.ReflectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Helper classes for project REST services. */
public class ProjectServiceUtils {

	/**
	 * Used only to warn when the reflective comparison of two connectors throws.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Triggers re-analysis for the given project */
	public static void triggerReanalysis(InternalProjectId projectId, IMelnevoServiceInfo serviceInfo,
			boolean validateProject) throws StorageException {
		// Delegates to the IndexLayer overload using the service's index layer.
		IndexLayer indexLayer = serviceInfo.getIndexLayer();
		ProjectServiceUtils.triggerReanalysis(projectId, indexLayer, validateProject);
	}

	/** Triggers re-analysis for the given project */
	public static void triggerReanalysis(InternalProjectId projectId, IndexLayer indexLayer, boolean validateProject)
			throws StorageException {
		// The reanalyzing flag is persisted before any validation runs; only the
		// ProjectConfigurationException path below writes it back to false.
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
		projectInfo.setReanalyzing(true);
		projectIndex.setProject(projectInfo);
		try {
			GlobalStorageSystem globalStorageSystem = indexLayer.openGlobalStorageSystem();
			// Built with an empty Optional, the index layer, the global credentials index as the
			// credentials provider and the PROJECT_REANALYSIS reason; only the connector
			// validation uses it.
			ConfigurationInitializationContext context = new ConfigurationInitializationContext(
					Optional.empty(), indexLayer,
					(IExternalCredentialsProvider) globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class),
					ConfigurationInitializationContext.EInitializationReason.PROJECT_REANALYSIS);
			// Called whether or not validateProject is set, but its result is only read by the
			// validation below.
			AnalysisProfile analysisProfile = AnalysisProfileUtils.updateAnalysisProfile(
					indexLayer.openAnalysisProfileIndex(), indexLayer.openProjectStorageSystem(projectId));
			// With validateProject false both checks are skipped and the method goes straight to
			// scheduling.
			if (validateProject) {
				ProjectValidationUtils.validateAnalysisProfile(analysisProfile, globalStorageSystem);
				ProjectValidationUtils.validateConnectorsInProject(projectId, indexLayer, context);
			}
		} catch (ProjectConfigurationException e) {
			// Persist the reset flag so a rejected request does not leave the project marked as
			// reanalyzing.
			projectInfo.setReanalyzing(false);
			projectIndex.setProject(projectInfo);

			// The same text, for example "Project foo: <cause>", is both the exception message and
			// the response body.
			String message = "Project " + projectInfo.getPrimaryPublicId() + ": " + e.getMessage();
			throw new BadRequestException(message, Response.status(Response.Status.BAD_REQUEST).entity(message).build());
		}
		// Reached only when validation passed or was skipped; a paused project is resumed so the
		// queued job can run.
		ProjectSchedulingFilter.resumeProjectIfPaused(projectInfo.getInternalId(),
				indexLayer.openGlobalStorageSystem());
		// Job for ReanalyzeProjectTrigger, identified by both the internal and primary public ID,
		// with a description naming the project.
		JobDescriptor reanalyzeJob = new JobDescriptor(projectInfo.getInternalId(), projectInfo.getPrimaryPublicId(),
				ReanalyzeProjectTrigger.class, null,
				"User triggered re-analysis of project '" + projectInfo.getPrimaryPublicId() + "'.");
		SchedulerCommunicator.scheduleExternalJob(indexLayer, reanalyzeJob);
	}

	/**
	 * Validates the project identifiers of the {@link ProjectConfiguration}, and
	 * throws an exception if not valid.
	 */
	public static void validateIdentifiers(ProjectConfiguration projectConfiguration) throws BadRequestException {
		// An empty Optional means the identifiers are valid; any message is prefixed and thrown as
		// a plain bad request.
		Optional<String> errorMessage = projectConfiguration.validateIdentifiers();
		if (errorMessage.isPresent()) {
			throw new BadRequestException("Project could not be created. " + errorMessage.get());
		}
	}

	/**
	 * Compares a list of new and old connectors and checks whether the new
	 * connectors contain changed connectors or additional issue trackers.
	 * @param newConnectors new connectors to be compared
	 * @param oldConnectors old connectors to be compared
	 * @return true if any of the connectors in the project configuration changed w.r.t. to
	 * the set connectors
	 */
	public static boolean connectorsRequireReAnalysis(List<ConnectorDescriptorBase> newConnectors,
			List<ConnectorDescriptorBase> oldConnectors) {
		// Keys have the form "TYPE/identifier"; connectors sharing a key keep their list order,
		// which matters because they are later paired by index.
		Map<String, List<ConnectorDescriptorBase>> newConnectorsById = newConnectors.stream()
				.collect(Collectors.groupingBy(ProjectServiceUtils::getConnectorId));

		Map<String, List<ConnectorDescriptorBase>> oldConnectorsById = oldConnectors.stream()
				.collect(Collectors.groupingBy(ProjectServiceUtils::getConnectorId));

		// Only keys from the old list are visited, so a connector under a new key counts only
		// through the issue tracker comparison below. Example: old has one issue tracker, new adds
		// a second with another identifier; the loop finds nothing, but the count check gives 2 >
		// 1, so the result is true.
		for (String id : oldConnectorsById.keySet()) {
			if (connectorsWithSameIdRequireReanalysis(newConnectorsById.get(id), oldConnectorsById.get(id))) {
				return true;

			}
		}

		// Counted across the whole lists, not per key.
		long numberOfNewIssueTrackers = newConnectors.stream()
				.filter(connector -> connector.getConnectorType() == EConnectorType.ISSUE_TRACKER).count();
		long numberOfOldIssueTrackers = oldConnectors.stream()
				.filter(connector -> connector.getConnectorType() == EConnectorType.ISSUE_TRACKER).count();

		// New issue tracker requires reanalysis
		return numberOfNewIssueTrackers > numberOfOldIssueTrackers;
	}

	/**
	 * Checks if for connectors with the same connectorId require re-analysis.
	 * Returns true if there are fewer (or no) connectors in the new configuration
	 * or if any connector has changed, otherwise false.
	 */
	private static boolean connectorsWithSameIdRequireReanalysis(List<ConnectorDescriptorBase> newConnectors,
			List<ConnectorDescriptorBase> oldConnectors) {
		// if there are fewer connectors in the new configuration the project requires
		// re-analysis.
		if (newConnectors == null || newConnectors.size() < oldConnectors.size()) {
			// A null list means the key disappeared entirely. Example: two old connectors share a
			// key and one new connector has it, so 1 < 2 returns true.
			return true;
		}
		// Pairs old and new connectors by position; new connectors beyond the old count are not
		// compared here.
		for (int i = 0; i < oldConnectors.size(); i++) {
			try {
				if (connectorRequiresReAnalysis(oldConnectors.get(i), newConnectors.get(i))) {
					return true;
				}
			} catch (IllegalArgumentException | IllegalAccessException | SecurityException e) {
				// A failed comparison is logged and that pair is treated as unchanged, so the loop
				// continues with the next index.
				LOGGER.warn(
						"Exception during comparison of old and updated connector: " + e.getMessage() + "\n"
								+ Arrays.toString(e.getStackTrace()));
			}
		}
		return false;
	}

	/**
	 * For example, an issue tracker with identifier "x" gets the key "ISSUE_TRACKER/x".
	 */
	private static String getConnectorId(ConnectorDescriptorBase connector) {
		return connector.getConnectorType().name() + "/"
				+ connector.getConnectorIdentifier();
	}

	/**
	 * Fields come from the new connector's class and are filtered to those whose change requires
	 * re-analysis. The same-named field is looked up on the old connector's class, and a missing
	 * field there counts as a change.
	 */
	private static boolean connectorRequiresReAnalysis(ConnectorDescriptorBase connectorBefore,
			ConnectorDescriptorBase connectorAfter) throws IllegalArgumentException, IllegalAccessException, SecurityException {
		for (Field field : ReflectionUtils.getAllFields(connectorAfter.getClass())) {
			if (!fieldChangeRequiresReAnalysis(field)) {
				continue;
			}
			// Needed to read non-public fields; this call can throw the SecurityException declared
			// above.
			field.setAccessible(true);
			Object newValue = field.get(connectorAfter);

			Field oldField = ReflectionUtils.getField(connectorBefore.getClass(), field.getName());
			if (oldField == null) {
				return true;
			}
			oldField.setAccessible(true);
			Object oldValue = oldField.get(connectorBefore);

			if (!fieldValuesAreEqual(oldValue, newValue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares two values, returns true if the values are equal or both empty. Null Values are converted to empty Strings.
	 * */
	private static boolean fieldValuesAreEqual(Object oldValue, Object newValue) {
		// Two nulls are equal and two non-nulls use equals; a null paired with a value is decided
		// by comparing their StringUtils.safeToString forms rather than being reported unequal
		// outright.
		if (oldValue == null && newValue == null) {
			return true;
		}
		if (oldValue != null && newValue != null) {
			return oldValue.equals(newValue);
		}
		return StringUtils.safeToString(oldValue).equals(StringUtils.safeToString(newValue));
	}

	/** Checks if a field change requires re-analysis */
	private static boolean fieldChangeRequiresReAnalysis(Field fieldAfterChange) {
		// Fields without ConfigExposed never trigger re-analysis, and neither do annotated fields
		// whose changeRequiresReAnalysis is false.
		ConfigExposed exposedConfig = fieldAfterChange.getAnnotation(ConfigExposed.class);
		if (exposedConfig == null) {
			return false;
		}

		return exposedConfig.changeRequiresReAnalysis();
	}

}
