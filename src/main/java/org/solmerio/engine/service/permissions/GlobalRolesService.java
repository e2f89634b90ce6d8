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
import org.solmerio.engine.service.permissions.roles.GlobalRole;

/** Service to manage global roles. */
@Path("api/roles/global-roles")
public class GlobalRolesService extends ApiBase {

	/**
	 * Creates a new GlobalRole from the GlobalRole sent via POST request to the
	 * sever.
	 * 
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Create global role", description = "Creates a new global role.", tags="Permission" )
	public void postGlobalRole(
			@RequestBody(description = "", required = true) GlobalRole newRole)
			throws StorageException {
		// An empty old name marks the role as new, the same rule putGlobalRole follows.
		getPermissions().createPermissionModifier().setGlobalRole(newRole, "");
	}

	/**
	 * Updates the GlobalRole sent via PUT request to the sever. If previous
	 * role name is empty the role will be created as new role.
	 */
	@PUT
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Update global role",
		description = "Updates/renames an existing global role. Or creates it as a new role if the parameter "
		+ "for the old global role name is null or an empty string.", tags = "Permission" )
	public void putGlobalRole(
			@RequestBody(description = "", required = true) GlobalRole updatedRole,
			@Parameter(description = "The name of the role to update/rename.")
			@PathParam("name") String oldGlobalRoleName
			) throws StorageException {
		// The path holds the role's old name, so a body carrying a different name renames the
		// role.
		getPermissions().createPermissionModifier().setGlobalRole(updatedRole,
				oldGlobalRoleName);
	}

	/** Deletes the given global role. */
	@DELETE
	@Path("{name}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_ROLES)
	@Operation(summary = "Delete global role", description = "Removes an existing global role.", tags = "Permission" )
	public void deleteGlobalRole(
			@Parameter(description = "The name of the role to delete.")
			@PathParam("name") String roleName) throws StorageException {
		getPermissions().createPermissionModifier().removeGlobalRole(roleName);
	}
}
