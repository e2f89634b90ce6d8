/*
 * Gathers per-project status data for dashboard perspectives: analysis state, an aggregated
 * connector status and postponed rollback counts, plus the current user's recently viewed
 * projects. The three per-project builders each pass a lambda that opens a project index to
 * getPerProjectInformation. That method runs the lambda for every visible project and files the
 * result under each public ID of the project. Connector status aggregation picks between a general
 * rule and a time-windowed rule for projects that use an ABAP connector.
 */
package com.melnevo.service.dashboard;

import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.user.UserRecentlyViewedProjectsIndex;
import com.melnevo.service.project.PostponedRollbackCounts;
import com.melnevo.service.project.ProjectsConnectorState;
import com.melnevo.service.project.ProjectsState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.project.ProjectConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatus.EConnectorStatus;
import org.solmerio.engine.index.project.ProjectConnectorStatusIndex;
import org.solmerio.engine.index.run.PostponedRollbackIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

public class PerspectiveContextUtils {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Cap on the number of entries returned by getRecentProjectsForUser.
	 */
	private static final int MAX_RECENT_PROJECTS = 5;
	/**
	 * Look-back window for ABAP connector runs, used by getAggregatedStatusForAbapProject.
	 */
	private static final int MOST_RECENT_UPDATE_INTERVAL_HOURS = 30;

	/**
	 * Builds a {@link ProjectsState} object containing the analysis state for all provided projects.
	 * <p>
	 * Note: It is possible that projects are missing in the resulting object if their state could not be retrieved.
	 */
	public static ProjectsState getProjectsState(IMelnevoServiceInfo serviceInfo,
												 List<ProjectInfo> visibleProjects) {

		Map<PublicProjectId, EAnalysisState> projectStates =
				getPerProjectInformation(visibleProjects, project -> {
					ProjectAnalysisProgressIndex analysisIndex =
							serviceInfo.getIndexLayer().openNonHistorizedProjectIndex(
									ProjectAnalysisProgressIndex.class,
									project
							);
					return analysisIndex.getAnalysisState();
				});

		return new ProjectsState(projectStates);
	}

	/**
	 * Builds a {@link ProjectsConnectorState} object containing the connector state for all provided projects.
	 * <p>
	 * Note: It is possible that projects are missing in the resulting object if their state could not be retrieved.
	 */
	public static ProjectsConnectorState getProjectsConnectorState(IMelnevoServiceInfo serviceInfo,
																   List<ProjectInfo> visibleProjects) {

		Map<PublicProjectId, ProjectConnectorStatus.EConnectorStatus> connectorStatuses =
				getPerProjectInformation(visibleProjects, project -> {
					ProjectConnectorStatusIndex projectConnectorStatusIndex =
							serviceInfo.getIndexLayer().openNonHistorizedProjectIndex(
									ProjectConnectorStatusIndex.class,
									project);

					// The project is passed along so that aggregation can decide whether the ABAP
					// rules apply.
					return getAggregatedStatus(serviceInfo.getIndexLayer(), projectConnectorStatusIndex, project);
				});
		return new ProjectsConnectorState(connectorStatuses);
	}

	/**
	 * Builds a {@link PostponedRollbackCounts} object containing the available postponed rollbacks for all provided projects.
	 * <p>
	 * Note: It is possible that projects are missing in the resulting object if their state could not be retrieved.
	 */
	public static PostponedRollbackCounts getPostponedRollbackCounts(IMelnevoServiceInfo serviceInfo, List<ProjectInfo> visibleProjects) {
		Map<PublicProjectId, Integer> projectStates =
				getPerProjectInformation(visibleProjects, project -> {
					PostponedRollbackIndex postponedRollbackIndex = serviceInfo.getIndexLayer().openNonHistorizedProjectIndex(
							PostponedRollbackIndex.class, project);
					// The number of entries in the project's postponed rollback index is used as
					// its count.
					return postponedRollbackIndex.getEntryCount();
				});

		return new PostponedRollbackCounts(projectStates);
	}

	private static <T> Map<PublicProjectId, T> getPerProjectInformation(List<ProjectInfo> visibleProjects,
																		CollectionUtils.FunctionWithException<ProjectInfo, T, StorageException> informationExtractor) {
		Map<PublicProjectId, T> projectStates = new HashMap<>();

		for (ProjectInfo project : visibleProjects) {
			try {
				// Every public ID gets the same value: a project with IDs "p1" and "p2" yields two
				// map entries. If two projects share a public ID, the later one in the list wins.
				T information = informationExtractor.apply(project);
				for (PublicProjectId publicId : project.getPublicIds()) {
					projectStates.put(publicId, information);
				}
			} catch (StorageException e) {
				// A StorageException drops only this project after logging, and the loop moves on
				// to the rest. Other exception types are not caught here.
				LOGGER.error("Failed to extract project information: " + e.getMessage(), e);
			}
		}
		return projectStates;
	}

	private static ProjectConnectorStatus.EConnectorStatus getAggregatedStatus(IndexLayer indexLayer,
																			   ProjectConnectorStatusIndex connectorStatusIndex,
																			   ProjectInfo projectInfo) throws StorageException {

		List<ProjectConnectorStatus> statuses = connectorStatusIndex.getAllStatuses();

		// With no recorded status the result is UNKNOWN, and the project configuration is not
		// loaded at all.
		if (statuses.isEmpty()) {
			return ProjectConnectorStatus.EConnectorStatus.UNKNOWN;
		}

		// The configuration is looked up by the project's primary public ID.
		if (projectUsesAbapConnector(indexLayer, projectInfo.getPrimaryPublicId())) {
			return getAggregatedStatusForAbapProject(statuses);
		}

		// For non-ABAP projects, the first ERROR returns at once and any WARNING lowers the
		// result, while all other statuses leave it HEALTHY. Example: [HEALTHY, WARNING, HEALTHY]
		// gives WARNING.
		EConnectorStatus resultStatus = EConnectorStatus.HEALTHY;

		for (ProjectConnectorStatus status : statuses) {
			if (status.getStatus() == EConnectorStatus.ERROR) {
				return EConnectorStatus.ERROR;
			}

			if (status.getStatus() == EConnectorStatus.WARNING) {
				resultStatus = EConnectorStatus.WARNING;
			}
		}

		return resultStatus;
	}

	private static boolean projectUsesAbapConnector(IndexLayer indexLayer,
													PublicProjectId publicProjectId) throws StorageException {
		ProjectConfiguration projectConfiguration =
				ProjectConfigurationUtils.getProjectConfiguration(publicProjectId, indexLayer);
		ServerOptionIndex serverOptionIndex =
				indexLayer.openGlobalIndex(ServerOptionIndex.class);
		// SAP system names come from the keys of the configured ABAP system descriptions, each cut
		// by StringUtils.getLastPart at '/'.
		List<String> sapSystemNames = CollectionUtils.map(
				AbapSystemDescription.getAllInstances(serverOptionIndex).keySet(),
				sapConnectionDescriptor -> StringUtils.getLastPart(sapConnectionDescriptor, '/'));

		for (ConnectorConfiguration connectorConfiguration : projectConfiguration.getConnectors()) {
			// A connector counts if its type equals the readable ABAP Git name or if it matches
			// the legacy path-suffix rule; the first matching connector returns true.
			if (ERepositoryConnector.ABAP_GIT.getReadableName().equals(connectorConfiguration.getType()
			) || projectUsesLegacyAbapGitConnector(connectorConfiguration, sapSystemNames)) {
				return true;
			}
		}

		return false;
	}

	private static boolean projectUsesLegacyAbapGitConnector(ConnectorConfiguration connectorConfiguration,
															 List<String> sapSystemNames) {
		String pathSuffix = connectorConfiguration.getOptionValue("Path suffix");
		for (String sapSystemName : sapSystemNames) {
			// Example: system "DEV" expects the option "DEV/git". A missing option never equals
			// this string, so such a connector yields false.
			String pathSuffixFromSapSystem = sapSystemName + "/git";
			if (pathSuffixFromSapSystem.equals(pathSuffix)) {
				return true;
			}
		}

		return false;
	}

	private static EConnectorStatus getAggregatedStatusForAbapProject(
			List<ProjectConnectorStatus> statuses) {

		// filter for connector runs that happened during the last 30 hours for ABAP repositories
		// this implies that if the last run is older than that, the respective connector status will turn to "Unknown"
		long timeWindowToCheckForRecentSAPUpdate =
				System.currentTimeMillis() - (MOST_RECENT_UPDATE_INTERVAL_HOURS * 60L) * 60 * 1000;
		// The cutoff is now minus 30 × 60 × 60 × 1000 = 108,000,000 ms, and the 60L keeps the
		// arithmetic in long. Statuses with a null or older lastAttempt are left out of the set.
		Set<EConnectorStatus> distinctStatuses = new HashSet<>();

		for (ProjectConnectorStatus status : statuses) {
			Long lastAttempt = status.getLastAttempt();

			if (lastAttempt != null && lastAttempt > timeWindowToCheckForRecentSAPUpdate) {
				distinctStatuses.add(status.getStatus());
			}
		}

		if (distinctStatuses.isEmpty()) {
			return EConnectorStatus.UNKNOWN;
		} else {
			// Priority is ERROR, then UNKNOWN; every other combination of recent statuses yields
			// HEALTHY.
			if (distinctStatuses.contains(EConnectorStatus.ERROR)) {
				return EConnectorStatus.ERROR;
			} else if (distinctStatuses.contains(EConnectorStatus.UNKNOWN)) {
				return EConnectorStatus.UNKNOWN;
			}
			return EConnectorStatus.HEALTHY;
		}
	}

	/**
	 * Determines the recently viewed projects of the current user. The returned list includes at most
	 * {@link #MAX_RECENT_PROJECTS} projects.
	 */
	public static List<ProjectInfo> getRecentProjectsForUser(
			IMelnevoServiceInfo serviceInfo,
			List<ProjectInfo> visibleProjects
	) throws StorageException {

		ProjectIndex projectIndex = serviceInfo.getIndexLayer().openProjectIndex();
		List<PublicProjectId> recentProjects =
				serviceInfo.getIndexLayer().openGlobalIndex(
						UserRecentlyViewedProjectsIndex.class)
				.getRecentProjectIds(serviceInfo.getUser().getUsername());
		List<InternalProjectId> recentProjectIds = new ArrayList<>();

		for (PublicProjectId publicProjectId : recentProjects) {
			// Recent IDs that no longer resolve to an internal ID are dropped silently.
			Optional<InternalProjectId> internalProjectId = projectIndex.tryResolveToInternalId(publicProjectId);
			internalProjectId.ifPresent(recentProjectIds::add);
		}

		// Collectors.toMap throws IllegalStateException on duplicate keys, so visibleProjects must
		// contain each internal ID only once.
		Map<InternalProjectId, ProjectInfo> projectIdToProjectInfoMap = visibleProjects.stream()
				.collect(Collectors.toMap(ProjectInfo::getInternalId, Function.identity()));

		// The most-recent order is kept. The filter drops projects the user cannot see, distinct
		// collapses several public IDs that point to the same project, and the limit is applied
		// last, so up to five visible projects are returned.
		return recentProjectIds.stream()
				.filter(projectIdToProjectInfoMap::containsKey)
				.distinct()
				.map(projectIdToProjectInfoMap::get)
				.limit(MAX_RECENT_PROJECTS)
				.collect(Collectors.toList());
	}
}
