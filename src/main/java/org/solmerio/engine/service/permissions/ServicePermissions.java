package org.solmerio.engine.service.permissions;

import jakarta.ws.rs.ForbiddenException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EConfigurationFeature;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * The permissions of the user of a service request, together with the project the request is made for. Offers the
 * checks the services need.
 */
public class ServicePermissions {

	/** The permissions of the user. */
	private final UserPermissions userPermissions;

	/** The project of the request (may be null). */
	private final IProjectId projectId;

	/** The project index, used to resolve project aliases. */
	private final ProjectIndex projectIndex;

	/** The permission index, for the permission modifier. */
	private final PermissionIndex permissionIndex;

	public ServicePermissions(UserPermissions userPermissions, IProjectId projectId, ProjectIndex projectIndex,
			PermissionIndex permissionIndex) {
		this.userPermissions = userPermissions;
		this.projectId = projectId;
		this.projectIndex = projectIndex;
		this.permissionIndex = permissionIndex;
	}

	/** Creates a modifier for role assignments that checks against these permissions. */
	public PermissionModifier createPermissionModifier() {
		return new PermissionModifier(projectIndex, permissionIndex, userPermissions);
	}

	/** Returns whether the user has the global permission. */
	public boolean hasGlobalPermission(EGlobalPermission permission) {
		return userPermissions.hasGlobalPermission(permission);
	}

	/** Checks the global permission, throws a {@link ForbiddenException} if it is missing. */
	public void checkGlobalPermission(EGlobalPermission permission) throws ForbiddenException {
		userPermissions.checkGlobalPermission(permission);
	}

	/** Returns whether the user has the basic permission on the instance. */
	public boolean hasBasicPermission(EBasicPermissionScope scope, String instanceId, EBasicPermission permission) {
		return userPermissions.getBasicPermissions().hasBasicPermission(scope, instanceId, permission);
	}

	/** Checks the basic permission on the instance, throws a {@link ForbiddenException} if it is missing. */
	public void checkBasicPermission(EBasicPermissionScope scope, String instanceId, EBasicPermission permission)
			throws ForbiddenException {
		userPermissions.getBasicPermissions().checkBasicPermission(scope, instanceId, permission);
	}

	/** Checks the basic permission on all instances, throws a {@link ForbiddenException} if one is missing. */
	public void checkBasicPermissionForAll(EBasicPermissionScope scope, Collection<String> instanceIds,
			EBasicPermission permission) throws ForbiddenException {
		userPermissions.getBasicPermissions().checkBasicPermissionForAll(scope, instanceIds, permission);
	}

	/** Returns a lookup of the basic permissions of the scope. */
	public PermissionLookup<EBasicPermission> getPermissionLookup(EBasicPermissionScope scope) {
		return userPermissions.getBasicPermissions().getBasicPermissionLookup(scope);
	}

	/** Returns a lookup of the project permissions by public project ID. */
	public PermissionLookup<EProjectPermission> getProjectPermissionLookup() {
		return userPermissions.getProjectPermissions().getProjectPermissionLookup();
	}

	/** Returns whether the user has the permission on the project of the request. */
	public boolean userHasProjectPermission(EProjectPermission permission) throws StorageException {
		return userHasProjectPermission(projectId, permission);
	}

	/** Returns whether the user has the permission on the project. */
	public boolean userHasProjectPermission(IProjectId projectId, EProjectPermission permission)
			throws StorageException {
		return userPermissions.getProjectPermissions().hasProjectPermission(projectIndex, projectId, permission);
	}

	/** Checks the permission on the project, throws a {@link ForbiddenException} if it is missing. */
	public void checkProjectPermission(IProjectId projectId, EProjectPermission permission)
			throws StorageException, ForbiddenException {
		userPermissions.getProjectPermissions().checkProjectPermission(projectIndex, projectId, permission);
	}

	/** Checks that the user may view the project. */
	public void checkReadInProject(IProjectId projectId) throws StorageException, ForbiddenException {
		checkProjectPermission(projectId, EProjectPermission.VIEW);
	}

	/** Checks that the user may view all the projects. */
	public void checkReadInProjects(Collection<? extends IProjectId> projectIds)
			throws StorageException, ForbiddenException {
		for (IProjectId id : projectIds) {
			checkReadInProject(id);
		}
	}

	/** Checks that the user may trigger the commit hook of the project. */
	public void checkCommitHook(IProjectId projectId) throws StorageException, ForbiddenException {
		checkProjectPermission(projectId, EProjectPermission.TRIGGER_COMMIT_HOOK);
	}

	/** Checks that the user may flag yellow findings in the project of the request. */
	public void checkEditYellowBlacklistFindings() throws StorageException, ForbiddenException {
		checkProjectPermission(projectId, EProjectPermission.EXCLUDE_YELLOW_FINDINGS);
	}

	/** Checks that the user may flag red findings in the project of the request. */
	public void checkEditRedBlacklistFindings() throws StorageException, ForbiddenException {
		checkProjectPermission(projectId, EProjectPermission.EXCLUDE_RED_FINDINGS);
	}

	/** Returns whether a project with the ID exists. */
	public boolean checkForExistingProject(IProjectId projectId) throws StorageException {
		return projectIndex.tryResolveProject(projectId).isPresent();
	}

	/** Returns the projects the user may view, without deleting or reanalyzing ones. */
	public List<ProjectInfo> getVisibleProjects() throws StorageException {
		return getVisibleProjects(false, false);
	}

	/** Returns the projects the user may view. */
	public List<ProjectInfo> getVisibleProjects(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException {
		PermissionLookup<EProjectPermission> lookup = getProjectPermissionLookup();
		List<ProjectInfo> result = new ArrayList<>();
		for (ProjectInfo projectInfo : projectIndex.getAllProjectInfos()) {
			if ((!includeDeleting && projectInfo.isDeleting())
					|| (!includeReanalyzing && projectInfo.isReanalyzing())) {
				continue;
			}
			List<String> ids = new ArrayList<>();
			projectInfo.getPublicIds().forEach(id -> ids.add(id.toString()));
			if (lookup.getPermissions(ids).contains(EProjectPermission.VIEW)) {
				result.add(projectInfo);
			}
		}
		return result;
	}

	/**
	 * Checks that the user may back up global data (if included) and each of the projects.
	 */
	public void checkBackupPermissions(boolean includeGlobalData, Collection<PublicProjectId> projectIds)
			throws StorageException, ForbiddenException {
		if (includeGlobalData) {
			checkBackupAccess();
		}
		for (PublicProjectId id : projectIds) {
			checkProjectPermission(id, EProjectPermission.BACKUP_DATA);
		}
	}

	/** Checks that the user may back up global data. */
	public void checkBackupAccess() throws ForbiddenException {
		checkGlobalPermission(EGlobalPermission.BACKUP);
	}

	/** Checks that the user may access administrative services. */
	public void checkAccessAdministrativeServices() throws ForbiddenException {
		checkGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}

	/** Returns whether the user may view the system status. */
	public boolean mayViewSystemStatus() {
		return hasGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/** Checks that the user may view the system status. */
	public void checkViewSystemStatus() throws ForbiddenException {
		checkGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS);
	}

	/** Returns whether the user may configure users or groups, global notifications or backups. */
	public boolean mayAccessAdminPerspective() {
		return hasFeature(EConfigurationFeature.CONFIGURE_USERS) || hasFeature(EConfigurationFeature.CONFIGURE_GROUPS)
				|| hasGlobalPermission(EGlobalPermission.EDIT_GLOBAL_NOTIFICATION_SETTINGS)
				|| hasGlobalPermission(EGlobalPermission.BACKUP);
	}

	/**
	 * Returns whether the user may configure projects, analysis profiles or metric threshold configurations or edit
	 * the external findings or metrics schemas.
	 */
	public boolean mayAccessProjectsPerspective() {
		return mayConfigureProjects() || mayConfigureAnalysisProfiles()
				|| hasFeature(EConfigurationFeature.CONFIGURE_METRIC_THRESHOLD_CONFIGURATIONS)
				|| hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
				|| hasGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_METRICS_SCHEMA);
	}

	/** Returns whether the user may create analysis profiles or view an existing one. */
	public boolean mayConfigureAnalysisProfiles() {
		return hasFeature(EConfigurationFeature.CONFIGURE_ANALYSIS_PROFILES);
	}

	/** Returns whether the license includes audit support. */
	public boolean mayAccessAuditPerspective() {
		License license = LicenseManager.getInstance().getLicense();
		return license != null && license.isAudit();
	}

	/** Returns whether the user is provisioned and may configure repositories. */
	public boolean mayAccessRepositoriesPerspective() {
		return hasFeature(EConfigurationFeature.CONFIGURE_REPOSITORIES);
	}

	/** Returns whether the user may view the system status or access administrative services. */
	public boolean mayRetrieveGlobalAnalysisProgress() {
		return mayViewSystemStatus() || hasGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES);
	}

	/** Returns whether the user may create projects or view an existing one. */
	public boolean mayConfigureProjects() {
		return hasFeature(EConfigurationFeature.CONFIGURE_PROJECTS);
	}

	/** Returns whether the user may configure external accounts. */
	public boolean mayConfigureExternalCredentials() {
		return hasFeature(EConfigurationFeature.CONFIGURE_EXTERNAL_CREDENTIALS);
	}

	/** Returns whether the user may edit or create users or groups. */
	public boolean mayViewAuthenticationServers() {
		return hasFeature(EConfigurationFeature.CONFIGURE_USERS) || hasFeature(EConfigurationFeature.CONFIGURE_GROUPS);
	}

	/** Returns whether the user may access the configuration feature. */
	private boolean hasFeature(EConfigurationFeature feature) {
		return userPermissions.hasConfigurationFeature(feature);
	}
}
