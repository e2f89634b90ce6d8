/*
 * Exposes REST endpoints for reading and changing project role assignments, either for one project
 * instance or globally. The per-instance GET and POST are marked RequiresNoPermission and do their
 * own check instead: they ask ServicePermissions whether the instance is an existing project and,
 * only then, demand EDIT_ROLES on it. Both POST methods pass the RoleChange body to
 * PermissionUtils.checkRoleChange and then write through a PermissionModifier created from the
 * request's ServicePermissions. The global POST relies on its EDIT_GLOBAL_ROLES annotation rather
 * than a per-project check.
 */
package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Service for assigning project roles to users and groups. */
@Path("api/roles/project-role-assignments")
public class ProjectRoleAssignmentsService extends ApiBase {

	/** Returns the project roles and their assignments for a project instance. */
	@GET
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the permission to \"Assign Roles\" for the project")
	@Operation(summary = "Get project roles with assignments", description = "Returns the roles assigned to users or groups on an object.", tags = "Permission")
	public RolesWithAssignments getProjectRolesWithAssignments(
			@Parameter(description = "The project ID to load roles for.") @PathParam("instance") PublicProjectId instance)
			throws StorageException {
		// Role definitions and this instance's assignments are both read from this one global
		// permission index.
		PermissionIndex idx = openGlobalIndex(PermissionIndex.class);
		RoleSchema roleSchema = idx.getRoleSchema();

		ServicePermissions permissions = getPermissions();
		// This outcome decides whether the EDIT_ROLES check below runs at all; for an instance not
		// reported as an existing project, no per-project check is made before the data is
		// returned.
		boolean isExistingProject = permissions.checkForExistingProject(instance);

		if (isExistingProject) {
			permissions.checkProjectPermission(instance, EProjectPermission.EDIT_ROLES);
		}

		// Pairs every project role defined in the schema with the roles held on this instance, so
		// the response also lists roles nobody holds here.
		return new RolesWithAssignments(roleSchema.getProjectRoles(), idx.getProjectRoles(instance));
	}

	/**
	 * Sets/changes the role assignments for the given object instance.
	 *
	 * @param roleChange Data transfer object which describes which role to add to or remove from the given user/group
	 *                   and instance combination.
	 */
	@POST
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the permission to \"Assign Roles\" for the project")
	@Operation(summary = "Apply role change for the instance's role assignments", description = "Processes the post request and updates the role assignments according to the {@link RoleChange} for "
			+ "the given instance.", tags = "Permission")
	public void postRoleChangeForInstance(
	        @RequestBody(required = true) RoleChange roleChange,
			@Parameter(description = "The project ID to load roles for.") @PathParam("instance") PublicProjectId instance)
			throws StorageException {
		// The body is checked first, ahead of the project lookup and the permission check.
		PermissionUtils.checkRoleChange(roleChange);

		ServicePermissions permissions = getPermissions();
		boolean isExistingProject = permissions.checkForExistingProject(instance);

		// Same gate as in the GET: EDIT_ROLES is demanded only for an instance reported as an
		// existing project.
		if (isExistingProject) {
			permissions.checkProjectPermission(instance, EProjectPermission.EDIT_ROLES);
		}

		// The modifier is built from the current request's permissions, and the change below is
		// scoped to this instance.
		PermissionModifier permissionModifier = permissions.createPermissionModifier();
		permissionModifier.changeProjectRoleAssignments(instance, roleChange);
	}

	/**
	 * Sets/changes the project role assignments globally.
	 *
	 * @param roleChange Data transfer object which describes which role to add to or remove from the given
	 *                   user/group.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Apply role change for project role assignments globally", description = "Processes the post request and updates the role assignments according to the {@link RoleChange} globally.", tags = "Permission")
	public void postRoleChangeGlobally(@RequestBody(required = true) RoleChange roleChange) throws StorageException {
		PermissionUtils.checkRoleChange(roleChange);

		ServicePermissions permissions = getPermissions();
		PermissionModifier permissionModifier = permissions.createPermissionModifier();
		// The overload without an instance applies the change to project role assignments globally
		// rather than to one project.
		permissionModifier.changeProjectRoleAssignments(roleChange);
	}

}
