package com.melnevo.service.admin;

import static org.solmerio.engine.commons.util.JsonUtils.deserializeFromJson;
import static org.solmerio.engine.commons.util.JsonUtils.serializeToJSON;
import static org.solmerio.engine.index.util.ProjectUtils.resolveToPrimaryPublicId;
import static org.solmerio.engine.service.api.logging.ServiceLoggingResponseFilter.setCriticalEventMessage;
import static org.solmerio.lib.commons.collections.CollectionUtils.intersectionSet;
import static org.solmerio.lib.commons.collections.CollectionUtils.map;
import static org.solmerio.lib.commons.collections.CollectionUtils.mapWithException;

import com.melnevo.index.dashboard.DashboardDescriptor;
import com.melnevo.index.dashboard.DashboardIndex;
import com.melnevo.index.dashboard.DashboardUtils;
import com.melnevo.index.dashboard.ProjectDashboardsMappingIndex;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationMigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoMigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoUnmigrated;
import com.melnevo.index.user.UserRecentlyViewedProjectsIndex;
import com.melnevo.service.project.ProjectServiceUtils;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.configuration.CopyProjectDataTrigger;
import org.solmerio.engine.index.configuration.DeleteProjectTrigger;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.ProjectCreator;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.repository.coarse.CommitGranularityConfiguration;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectServiceApi;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.permissions.PermissionLookup;
import org.solmerio.engine.service.permissions.PermissionModifier;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

// This class contains the utility methods used when saving new or modified project data. Additionally it has
// the method to create Melnevo projects.
/** Service for projects. */
@Path("api/projects")
public class ProjectService extends ApiBase implements ProjectServiceApi {

	/** The request context that is used to perform annotations for our filters (i.e. logging filter). */
	@Context
	ContainerRequestContext requestContext;

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String PROJECT_CREATION_BLACKLIST_PROPERTY_NAME = "com.melnevo.project-creation-blacklist";

	/**
	 * Read once when the class loads and null when the system property is unset; createProject
	 * skips the blacklist check whenever this is null or empty.
	 */
	private static final String PROJECT_BLACKLIST_REGEX = System.getProperty(PROJECT_CREATION_BLACKLIST_PROPERTY_NAME);

	/** Legacy variant of {@link #getAllProjects(boolean, boolean)} returning unmigrated project infos. */
	@Override
	public List<V89ProjectInfoUnmigrated> getAllProjectsLegacy(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		// Uses the permission-filtered list from getAllProjects, so the legacy view shows exactly
		// the same projects, only in the older data shape.
		List<ProjectInfo> allProjects = getAllProjects(includeDeleting, includeReanalyzing);

		// Each info is turned into JSON and read back as V89ProjectInfoMigrated, which is then
		// wrapped as the unmigrated type; the first entry that fails to deserialize aborts the
		// whole call.
		List<String> projectsJson = map(allProjects, JsonUtils::serializeToJSON);
		try {
			List<V89ProjectInfoMigrated> migratedInfos = mapWithException(projectsJson, (it ->
					deserializeFromJson(it, V89ProjectInfoMigrated.class)));
			return map(migratedInfos, V89ProjectInfoUnmigrated::new);
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Scans every project in the global index rather than asking the permission layer for visible
	 * projects, so the returned entries are full ProjectInfo objects in index order.
	 */
	@Override
	public List<ProjectInfo> getAllProjects(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		PermissionLookup<EProjectPermission> permissionLookup =
				getPermissions().getProjectPermissionLookup();
		List<ProjectInfo> result = new ArrayList<>();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			// Either flag excludes on its own; for example, with includeDeleting false, a project
			// that is deleting is skipped even when includeReanalyzing is true and the project is
			// also reanalyzing.
			if ((!includeDeleting && projectInfo.isDeleting()) || (!includeReanalyzing && projectInfo.isReanalyzing())) {
				continue;
			}
			// Permissions are looked up by the string form of every public ID of the project, and
			// the project is kept only when the resulting set contains VIEW.
			Set<EProjectPermission> permissions =
					permissionLookup.getPermissions(map(projectInfo.getPublicIds(), ProjectIdBase::toString));
			if (permissions.contains(EProjectPermission.VIEW)) {
				result.add(projectInfo);
			}
		}
		return result;
	}

	@Override
	public String[] getAllProjectAliasesOrIds(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		// Same content as getAllProjectIds, just returned as a String array.
		return CollectionUtils.toArray(getAllProjectIds(includeDeleting, includeReanalyzing), String.class);
	}

	@Override
	public List<String> getAllProjectIds(boolean includeDeleting, boolean includeReanalyzing) throws StorageException {
		// Visibility here comes from the permission layer directly; each visible project is
		// reduced to its primary public ID, so aliases never appear in the result.
		return map(resolveToPrimaryPublicId(
				getPermissions().getVisibleProjects(includeDeleting, includeReanalyzing)
		), ProjectIdBase::toString);
	}

	@Override
	public ProjectInfo getProject(IProjectId projectId) throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// Returns null instead of throwing when the ID cannot be resolved; deleteProject and
		// editProject check for that null and answer with NotFoundException.
		return projectIndex.tryResolveProject(projectId).orElse(null);
	}

	/** Legacy variant of {@link #getProject(IProjectId)} returning an unmigrated project info. */
	@Override
	public V89ProjectInfoUnmigrated getProjectLegacy(PublicProjectId projectId) throws StorageException {
		ProjectInfo project = getProject(projectId);
		try {
			// Same JSON round trip as getAllProjectsLegacy, applied to a single project.
			return new V89ProjectInfoUnmigrated(deserializeFromJson(serializeToJSON(project), V89ProjectInfoMigrated.class));
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void deleteProject(PublicProjectId projectId, boolean forceDelete, boolean deleteAllAssignments,
							  boolean deleteAllDashboards) throws StorageException {
		// Steps run in a fixed order: checks, optional removal of role assignments and dashboards,
		// writing the deleting flag, resuming, IO cleanup, then either direct removal or a
		// scheduled deletion job.
		ProjectInfo projectToDelete = getProject(projectId);
		if (projectToDelete == null) {
			throw new NotFoundException("Project " + projectId + " not found.");
		}

		// forceDelete lets a caller delete again a project that is already deleting or
		// reanalyzing, which is how a deletion left incomplete can be finished.
		if (projectToDelete.isDeletingOrReanalyzing() && !forceDelete) {
			// don't allow deletion when the project is already deleting or reanalyzing
			throw new NotFoundException("Cannot delete project " + projectId + " which is being deleted/reanalyzed!");
		}

		// Role assignments and dashboards are removed synchronously here, before the project is
		// flagged, so they are gone even though the rest of the deletion happens later in a job.
		if (deleteAllAssignments) {
			deleteAllProjectRoleAssignments(projectToDelete);
		}
		if (deleteAllDashboards) {
			deleteProjectDashboards(projectToDelete);
		}

		// Need to set the project deletion lock in the project index with a write
		projectToDelete.setDeleting(true);
		// Writing the info with the deleting flag set is what later makes getAllProjects hide the
		// project and lets checkValidPublicIds hand out its public IDs again.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		projectIndex.setProject(projectToDelete);
		// resume the project if it is paused, so that the deletion gets processed
		resumeProjectIfPaused(projectToDelete.getInternalId(), projectIndex);

		// Melnevo.IO project cleanup
		cleanupMelnevoIOProject(projectToDelete.getInternalId(), projectToDelete.getPrimaryPublicId());

		// Direct removal happens only for a forced delete whose storage system is already gone;
		// the storage caches are then invalidated because no deletion job will run to do it.
		if (forceDelete && !projectStorageSystemExists(projectId)) {
			LOGGER.error("Project storage system for project " + projectId +
					" does not exist, which indicates a previous incomplete deletion. " +
					"Please check previous errors. Project will be deleted completely now.");
			projectIndex.removeProject(projectToDelete.getInternalId());
			serviceInfo.getIndexLayer().getStorageCacheProvider().invalidateCaches();
		} else {
			// In every other case the actual data removal is left to the scheduled
			// DeleteProjectTrigger job.
			scheduleProjectDeletionJob(projectId, projectToDelete);
		}
		// Marks the request so the logging response filter records this call as a critical event.
		setCriticalEventMessage(requestContext, "Project deletion event");
	}

	private void resumeProjectIfPaused(IProjectId projectId, ProjectIndex projectIndex) throws StorageException {
		// If the ID no longer resolves to an internal ID, nothing is resumed and no error is
		// raised.
		Optional<InternalProjectId> internalProjectId = projectIndex.tryResolveToInternalId(projectId);
		if (internalProjectId.isPresent()) {
			ProjectSchedulingFilter.resumeProjectIfPaused(internalProjectId.get(), serviceInfo.getGlobalStorageSystem());
		}
	}

	private void scheduleProjectDeletionJob(PublicProjectId projectId, ProjectInfo projectToDelete)
			throws StorageException {
		// The job carries the internal ID and the current primary public ID, while its description
		// uses the ID the caller passed in, which may be an alias.
		JobDescriptor deletionJob = new JobDescriptor(
				projectToDelete.getInternalId(), projectToDelete.getPrimaryPublicId(),
				DeleteProjectTrigger.class, null, "Deletion of project " + projectId + " by user.");
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), deletionJob);
	}

	private void cleanupMelnevoIOProject(InternalProjectId internalProjectId, PublicProjectId publicProjectId)
			throws StorageException {
		// The cleanup job is scheduled only in Melnevo IO mode.
		if(!EFeatureToggle.MELNEVO_IO_MODE.isEnabled()) {
			return;
		}
		JobDescriptor ioCleanJob = JobDescriptor.createMaintenanceTriggerWithParameter(
				MelnevoIOCleanupTrigger.class,
				internalProjectId.toString(),
				"Cleaning up of project remnants of Melnevo IO " + publicProjectId + "."
		);
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), ioCleanJob);
	}

	private void deleteAllProjectRoleAssignments(ProjectInfo projectToDelete)
			throws StorageException, NotAuthorizedException {

		// The modifier is built from the caller's own permissions, so removing the assignments can
		// fail with NotAuthorizedException for a caller who is not allowed to.
		PermissionModifier permissionModifier = getPermissions().createPermissionModifier();
		permissionModifier.removeAllProjectRoleAssignments(projectToDelete);
	}

	/**
	 * Check whether the project storage system of a project to be deleted exists
	 * @param projectId the project ID identifying the project storage system
	 * @return true if the project storage system exists, false otherwise
	 */
	private boolean projectStorageSystemExists(PublicProjectId projectId) {
		// Existence is inferred solely from whether getProjectStorageSystem throws; any
		// StorageException, whatever its cause, counts as the storage system being absent.
		try {
			getProjectStorageSystem(projectId);
			return true;
		} catch (StorageException e) {
			return false;
		}
	}

	/**
	 * Deletes all dashboards that only refer to the project that is being deleted. Dashboards that refer to no
	 * project or also to other projects are kept.
	 *
	 * @param projectToDelete the project to delete dashboards for.
	 */
	private void deleteProjectDashboards(ProjectInfo projectToDelete) throws StorageException {
		ProjectDashboardsMappingIndex dashboardsMappingIndex = openGlobalIndex(ProjectDashboardsMappingIndex.class);
		DashboardIndex dashboardIndex = openGlobalIndex(DashboardIndex.class);

		PairList<String, DashboardDescriptor> allDashboards = dashboardIndex.getAllDashboards();
		// All public IDs of the project are collected, so a dashboard that names the project under
		// any of its aliases still counts as referring to it.
		Set<PublicProjectId> projectIds = new HashSet<>(projectToDelete.getPublicIds());
		for (Pair<String, DashboardDescriptor> dashboardNameAndDescriptor : allDashboards) {
			List<PublicProjectId> projectsReferencedInDashboard =
					new ArrayList<>(DashboardUtils.extractProjectNamesFromDashboard(dashboardNameAndDescriptor.getSecond().getDescriptor()));
			// Removal goes through DashboardUtils so that both the dashboard index and the
			// project-to-dashboards mapping index are updated together.
			if (isDashboardToDelete(projectsReferencedInDashboard, projectIds)) {
				DashboardUtils.removeDashboardFromIndexes(dashboardNameAndDescriptor.getFirst(),
						dashboardIndex, dashboardsMappingIndex);
			}
		}
	}

	/**
	 * A dashboard is to be deleted when it references at least one project and all projects it references are
	 * contained in the given project IDs.
	 *
	 * @param projectsReferencedInDashboard the names of the projects referenced in the dashboard.
	 * @param projectId the names of the project to delete.
	 * @return whether the dashboard is to be deleted.
	 */
	private static boolean isDashboardToDelete(List<PublicProjectId> projectsReferencedInDashboard,
			Set<PublicProjectId> projectId) {
		// Example: referenced [a, b] with project IDs {a} leaves {b}, so the dashboard is kept;
		// referenced [a] with {a, c} leaves nothing, so it is deleted; referenced [] is always
		// kept.
		Set<PublicProjectId> otherProjectsReferencedByDashboard = CollectionUtils.differenceSet(
				projectsReferencedInDashboard, projectId);
		return !projectsReferencedInDashboard.isEmpty() && otherProjectsReferencedByDashboard.isEmpty();
	}

	@Override
	public ProjectUpdateResult editProject(InternalProjectId projectId, ProjectInfo newProjectInfo)
			throws StorageException {
		// The stored info is resolved from the path ID, and the new info must carry the same
		// internal ID, so this call can rename and re-alias a project but never move it.
		ProjectInfo oldProjectInfo = getProject(projectId);
		if (oldProjectInfo == null) {
			throw new NotFoundException("Project " + projectId + " not found.");
		}

		if (!oldProjectInfo.getInternalId().equals(newProjectInfo.getInternalId())) {
			throw new BadRequestException("This may not change the project's ID.");
		}

		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		List<PublicProjectId> newPublicIds = newProjectInfo.getPublicIds();
		// Public IDs are validated before anything is written, so a rejected request leaves both
		// the index and the stored configuration unchanged.
		checkValidPublicIds(projectIndex, newProjectInfo.getInternalId(), newPublicIds);

		// The creation timestamp always comes from the stored record, whatever value the client
		// sent in the new info.
		newProjectInfo.setCreationTimestamp(oldProjectInfo.getCreationTimestamp());
		projectIndex.setProject(newProjectInfo);

		// Only a change of the primary public ID moves the caller's admin role from the old info
		// to the new one; adding or removing aliases alone does not.
		if (!oldProjectInfo.getPrimaryPublicId().equals(newProjectInfo.getPrimaryPublicId())) {
			// remove old primary public ID
			PermissionModifier permissionModifier = getPermissions().createPermissionModifier();
			permissionModifier.removeCurrentUserAsProjectAdmin(oldProjectInfo);
			// add new primary public ID
			permissionModifier.makeCurrentUserProjectAdmin(newProjectInfo);
		}

		// also update the stored project configuration
		updateProjectConfiguration(newProjectInfo);

		// After the index write, the project's own stored configuration is updated, then a fixed
		// success result is returned; failures surface as exceptions instead.
		return new ProjectUpdateResult("success", true);
	}

	/**
	 * Legacy variant of {@link #editProject(InternalProjectId, ProjectInfo)} taking an unmigrated project info.
	 */
	@Override
	public ProjectUpdateResult editProjectLegacy(PublicProjectId projectId, V89ProjectInfoUnmigrated newProjectInfo)
			throws StorageException {
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		// The public ID is resolved to the internal ID first, and the legacy info is migrated with
		// the project index available to the migrated-info constructor.
		return editProject(projectIndex.resolveToInternalId(projectId), migrate(newProjectInfo));
	}

	/**
	 * If the blacklist property is set, the trimmed, lower-cased pattern must match an entire
	 * public ID; for example pattern "test.*" matches "test-x", and the request then gets 304 and
	 * nothing is created.
	 */
	@Override
	public Response createProject(ProjectConfiguration projectConfiguration, PublicProjectId projectToCopyDataFrom,
								  boolean skipProjectValidation) throws StorageException {

		// TODO reject creation if a project is rejected instead of not creating it (because user probably doesn't know
		//  what went wrong).

		if (!StringUtils.isEmpty(PROJECT_BLACKLIST_REGEX) && projectConfiguration.getPublicIds()
				.stream().anyMatch(id -> id.toString().matches(PROJECT_BLACKLIST_REGEX.trim().toLowerCase()))) {
			// blacklisted project (but there might be other projects that aren't blacklisted so we don't throw an exception but just return
			// 304 Not Modified)
			return Response.status(304, "Project creation rejected due to configuration settings").build();
		}

		// A default granularity is applied only when the configuration has none, so a
		// client-supplied one is kept as is.
		if (projectConfiguration.getAnalysisGranularity() == null) {
			projectConfiguration.setAnalysisGranularity(createDefaultAnalysisGranularityConfiguration());
		}
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);

		// Identifier validation runs even when skipProjectValidation is true; that flag only
		// affects the later full validation.
		ProjectServiceUtils.validateIdentifiers(projectConfiguration);

		// The creator records the caller's username and the PROJECT_CREATION reason for the
		// configuration initialization it performs.
		ProjectCreator projectCreator = new ProjectCreator(getIndexLayer(),
				Optional.of(getUser().getUsername()), ConfigurationInitializationContext.EInitializationReason.PROJECT_CREATION);

		Response projectCreateResult = getProjectCreateResult(projectConfiguration, projectCreator, projectIndex,
				projectToCopyDataFrom, skipProjectValidation);
		// The critical-event message is set only after creation returned normally; a
		// BadRequestException thrown above skips it.
		setCriticalEventMessage(requestContext, "Project creation event: " + projectConfiguration.getInternalId());
		return projectCreateResult;
	}

	/**
	 * Legacy variant of {@link #createProject(ProjectConfiguration, PublicProjectId, boolean)}. Creates a Melnevo
	 * project for the configuration from the given project creation parameters.
	 * @param projectConfiguration
	 * 		project configuration
	 * @param projectToCopyDataFrom
	 * 		optional project to copy data from
	 * @param skipProjectValidation
	 * 		True if project validation should be skipped, false otherwise
	 *
	 * @throws BadRequestException
	 * 		If the configuration is invalid
	 */
	@Override
	public Response createProjectLegacy(V89ProjectConfigurationUnmigrated projectConfiguration,
										PublicProjectId projectToCopyDataFrom, boolean skipProjectValidation)
			throws StorageException {
		// Migrates the legacy configuration by a JSON round trip and then follows exactly the same
		// path as createProject.
		return createProject(migrate(projectConfiguration), projectToCopyDataFrom, skipProjectValidation);
	}

	private static @NonNull ProjectConfiguration migrate(V89ProjectConfigurationUnmigrated projectConfiguration) throws StorageException {
		try {
			// Wraps the unmigrated configuration in the migrated type, serializes it and reads it
			// back as the current ProjectConfiguration class.
			return deserializeFromJson(
					serializeToJSON(
							new V89ProjectConfigurationMigrated(projectConfiguration)),
					ProjectConfiguration.class);
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}

	private @NonNull ProjectInfo migrate(V89ProjectInfoUnmigrated projectInfo) throws StorageException {
		// Unlike the configuration migration, the info migration needs the global project index,
		// so it is an instance method that opens it first.
		ProjectIndex projectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		try {
			return deserializeFromJson(
					serializeToJSON(
							new V89ProjectInfoMigrated(projectInfo, projectIndex)),
					ProjectInfo.class);
		} catch (JsonSerializationException e) {
			throw new StorageException(e);
		}
	}

	/** Returns the default analysis granularity configuration for new projects. */
	private static @NonNull CommitGranularityConfiguration createDefaultAnalysisGranularityConfiguration() {
		CommitGranularityConfiguration commitGranularityConfiguration = new CommitGranularityConfiguration();
		// New projects get age boundaries of 30 and 90 days and two branch configurations, added
		// in the order given below.
		commitGranularityConfiguration.setAgeBoundaries(Arrays.asList("30 days", "90 days"));

		// The release-style pattern is added before the catch-all ".*" pattern; both receive the
		// same periodicities.
		setDefaultPeriodicity(commitGranularityConfiguration, "main|master|trunk|release.*");
		setDefaultPeriodicity(commitGranularityConfiguration, ".*");
		return commitGranularityConfiguration;
	}

	private static void setDefaultPeriodicity(CommitGranularityConfiguration commitGranularityConfiguration, String branchNamePattern) {
		CommitGranularityConfiguration.BranchCommitGranularityConfiguration branchConfiguration = new CommitGranularityConfiguration.BranchCommitGranularityConfiguration(branchNamePattern);
		// Periodicities are 0, 3600 (one hour) and 86400 (one day) seconds, one entry per age
		// boundary range.
		branchConfiguration.setPeriodicitySeconds(Arrays.asList(0, 3600, 86400));
		commitGranularityConfiguration.addBranchConfiguration(branchConfiguration);
	}

	@Override
	public void registerProjectViewedByUser() throws StorageException {
		// Records the current user as having viewed the project whose primary public ID is held by
		// serviceInfo for this request.
		UserRecentlyViewedProjectsIndex userLastViewedBranchesIndex = openGlobalIndex(UserRecentlyViewedProjectsIndex.class);
		userLastViewedBranchesIndex.registerProjectViewed(getUser().getUsername(), serviceInfo.getPrimaryPublicId());
	}

	/** Creates project via {@link ProjectCreator} and returns appropriate response object. */
	private Response getProjectCreateResult(ProjectConfiguration projectConfiguration, ProjectCreator projectCreator,
											ProjectIndex projectIndex, PublicProjectId projectToCopyDataFrom,
											boolean skipProjectValidation)
			throws BadRequestException, StorageException {
		// Only one operation creating a project with the same name at one time
		Lock lock = serviceInfo.getLockProvider().obtainLock("getProjectCreateResultLock-"
				+ projectConfiguration.getName());

		// The lock key is built from the project name, so two creations with the same name run one
		// after the other while different names run in parallel.
		try {
			lock.lock();

			// The analysis profile is loaded in every case, but it is only passed on to the full
			// validation when that is not skipped.
			AnalysisProfile analysisProfile =
					serviceInfo.getIndexLayer().openAnalysisProfileIndex().getValue(projectConfiguration.getAnalysisProfileName());

			if (!skipProjectValidation) {
				projectConfiguration.validate(getIndexLayer(), getUser().getUsername(), analysisProfile);
			}

			boolean copyDataFromExistingProject = false;
			if (projectToCopyDataFrom != null) {
				// don't initialize project creator yet if we also need to copy data, we init after we copied the data
				copyDataFromExistingProject = true;
			}
			// With a copy source, the creator is told not to initialize the project, and with
			// validation skipped it is also told not to validate.
			projectCreator.createProject(projectConfiguration, !skipProjectValidation, !copyDataFromExistingProject);

			// Reads back the just-created info by internal ID without public ID resolution;
			// orElseThrow throws NoSuchElementException if creation stored nothing.
			ProjectInfo projectInfo = openGlobalIndex(ProjectIndex.class)
					.getProjectWithoutPublicIdResolution(projectConfiguration.getInternalId()).orElseThrow();
			PermissionModifier permissionModifier = getPermissions().createPermissionModifier();

			// The caller becomes project admin before any data copy is scheduled.
			permissionModifier.makeCurrentUserProjectAdmin(projectInfo);

			if (copyDataFromExistingProject) {
				copyDataFromProject(projectToCopyDataFrom, projectConfiguration.getInternalId(), projectIndex);
			}
			// Answers 201 Created with a Location of api/projects followed by the internal ID, not
			// a public ID.
			return Response.created(URI.create("api/projects/" + projectConfiguration.getInternalId())).build();
		} catch (TriggerCompilationException | ProjectConfigurationException e) {
			LOGGER.error("Error during project creation.", e);
			throw new BadRequestException(e.getMessage(),
					Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build());
		} finally {
			// The unlock in finally releases the name lock on success as well as on any exception.
			lock.unlock();
		}
	}

	private void copyDataFromProject(PublicProjectId fromProjectId, InternalProjectId newProjectId,
									 ProjectIndex projectIndex)
			throws StorageException, BadRequestException {
		// The source is resolved through its public ID, and resolveProject is used here rather
		// than the optional variant.
		ProjectInfo oldProject = projectIndex.resolveProject(fromProjectId);
		ProjectInfo newProject = projectIndex.getProjectWithoutPublicIdResolution(newProjectId).orElseThrow();

		// mark the new project as copying data
		newProject.setCopyingData(true);
		// The copying flag is persisted before the project is paused, so the stored info already
		// shows the copy state while it is paused.
		projectIndex.setProject(newProject);

		// pause the new project while the data is copied
		pauseProject(newProject.getInternalId());

		// After pausing, the scheduler is told through the message broker to reload the new
		// project.
		SchedulerCommunicator.sendReloadCommand(
				serviceInfo.getIndexLayer().getMessageBroker(),
				newProjectId);

		// The copy job is scheduled on the source project and receives the new project's internal
		// ID as its string parameter.
		JobDescriptor copyDataJob = new JobDescriptor(
				oldProject.getInternalId(), oldProject.getPrimaryPublicId(),
				CopyProjectDataTrigger.class, null,
				newProject.getInternalId().toString(),
				"Copy project data from " + oldProject.getPrimaryPublicId() + " to " + newProject.getPrimaryPublicId());
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), copyDataJob);
	}

	private void pauseProject(InternalProjectId newProject) throws StorageException {
		// Pausing is a modification of the shared scheduling filter in the global storage system,
		// the counterpart of resumeProjectIfPaused used during deletion.
		ProjectSchedulingFilter.modifyProjectSchedulingFilter(
				serviceInfo.getGlobalStorageSystem(),
				projectSchedulingFilter -> projectSchedulingFilter.pauseProject(newProject));

	}

	/**
	 * Updates the name and public IDs of the project configuration stored in the project's MetaIndex.
	 */
	private void updateProjectConfiguration(ProjectInfo projectInfo) throws StorageException {
		// Read-modify-write of the ProjectConfiguration stored in the project's MetaIndex: only
		// the name and public IDs are replaced, and every other setting is kept.
		ProjectStorageSystem projectStorageSystem = serviceInfo.getProjectStorageSystem(projectInfo);
		MetaIndex projectMetaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = projectMetaIndex
				.getValue(ProjectConfiguration.class);
		projectConfiguration.setName(projectInfo.getName());
		projectConfiguration.setPublicIds(projectInfo.getPublicIds());
		projectMetaIndex.setValue(projectConfiguration, ProjectConfiguration.class);
	}

	/** Checks whether the public IDs for the given project are valid. */
	private static void checkValidPublicIds(ProjectIndex projectIndex,
											InternalProjectId internalProjectId,
											List<PublicProjectId> publicProjectIds) throws StorageException {

		// An empty list is rejected because a project must keep at least one public ID.
		if (publicProjectIds.isEmpty()) {
			throw new BadRequestException("At least one project ID must be provided.");
		}

		// Each ID is checked against the allowed character set, and the first invalid one stops
		// the request.
		for (PublicProjectId publicProjectId : publicProjectIds) {
			if (!ProjectConfigurationUtils.isValidId(publicProjectId)) {
				throw new BadRequestException("The ID " + publicProjectId + " contains invalid characters! " +
						"Allowed characters are -_.a-zA-Z0-9");
			}
		}
		// Conflicts are checked against every other project that is not deleting; for example new
		// IDs [a, b] against another project's [b, c] fail listing b, while the project's own IDs
		// and IDs of deleting projects may be reused.
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			if (!projectInfo.isDeleting() && !projectInfo.getInternalId().equals(internalProjectId)
					&& !intersectionSet(publicProjectIds, projectInfo.getPublicIds()).isEmpty()) {
				throw new BadRequestException("The following IDs are already in use by project "
						+ projectInfo.getPrimaryPublicId() + ": " + StringUtils.concat(
						intersectionSet(publicProjectIds, projectInfo.getPublicIds()), ", "));
			}
		}
	}

}
