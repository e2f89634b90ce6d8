package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.ProjectRole;

/** Service for changing the info of project roles. */
@Path("api/roles/project-roles")
public class ProjectRolesService extends ApiBase {

	/**
	 * Creates a new project role. Does the same as {@link ProjectRolesService#putProjectRole} but without a name
	 * parameter in the path.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Create project role", description = "Creates a new project role.", tags = "Permission")
	public void postProjectRole(@RequestBody(required = true) ProjectRole updatedRole) throws StorageException {

		ServicePermissions permissions = getPermissions();
		PermissionModifier permissionModifier = permissions.createPermissionModifier();
		permissionModifier.setProjectRole(updatedRole, "");
	}

	/**
	 * Updates/Renames a project role. If the old name is "" or null, the method creates a new role.
	 *
	 * @param updatedRole Is a role with the new name and is compared against the rest of the roles (restricted roles
	 *                    and names).
	 * @param oldRoleName Is the name which is used to find the right role instance in the role schema. This does not
	 *                    need to be the same as the parameter role.
	 */
	@PUT
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Update project role", description = "Updates/renames an existing project role. Or creates it as a new role if the parameter for the old global role "
			+ "name is null or an empty string.", tags = "Permission")
	public void putProjectRole(
			@RequestBody(required = true) ProjectRole updatedRole,
			@Parameter(description = "The name of the role to update/rename.") @PathParam("name") String oldRoleName)
			throws StorageException {

		ServicePermissions permissions = getPermissions();
		PermissionModifier permissionModifier = permissions.createPermissionModifier();
		permissionModifier.setProjectRole(updatedRole, oldRoleName);
	}

	/** Deletes a project role with the given role name. */
	@DELETE
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Delete project role", description = "Removes an existing project role.", tags = "Permission")
	public void deleteProjectRole(
			@Parameter(description = "The name of the role to delete.") @PathParam("name") String roleName)
			throws StorageException {

		ServicePermissions permissions = getPermissions();
		PermissionModifier permissionModifier = permissions.createPermissionModifier();
		permissionModifier.removeProjectRole(roleName);
	}

}
