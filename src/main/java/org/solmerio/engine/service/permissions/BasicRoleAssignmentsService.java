/*
 * REST endpoints for reading and changing basic role assignments, either on one instance or
 * without an instance id, within the basic permission scope named by the query parameter. The read
 * endpoint is annotated as needing no permission and checks EDIT_ROLES on the instance inside the
 * method. Both write endpoints check the RoleChange against the role schema from the
 * PermissionIndex and then apply it through a new permission modifier. The write without an
 * instance id is guarded by EDIT_GLOBAL_ROLES through its annotation.
 */
package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EBasicRole;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Service to manage basic role assignments. */
@Path("api/roles/basic-role-assignments")
public class BasicRoleAssignmentsService extends ApiBase {

	/**
	 * Returns all basic roles with assignments.
	 * 
	 * @param instanceId
	 *            The instances id whose basic role assignments need to be returned.
	 * @param scope
	 *            Determines the basic permission scope for the instances.
	 */
	@GET
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the basic permission to \"Assign Roles\"")
	@Operation(summary = "Get basic roles assigned to an instance", description = "Returns all basic roles with assignments.", tags = "Permission" )
	public RolesWithAssignments getBasicRoles(
			@Parameter(description = "The instance's id")
			@PathParam("instance") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. "
					+ "Represented by the enum values of EBasicPermissionScope.")
			@QueryParam("permission-scope") EBasicPermissionScope scope)
			throws StorageException {

		// The check uses the same scope and instance id as the lookup below and runs before the
		// index is opened, so a denied caller never reaches storage.
		getPermissions().checkBasicPermission(scope, instanceId,
				EBasicPermission.EDIT_ROLES);

		// Every EBasicRole constant is offered as a selectable role whatever the instance, next to
		// the assignments that the index holds for this scope and instance.
		return new RolesWithAssignments(CollectionUtils.asHashSet(EBasicRole.values()),
				openGlobalIndex(PermissionIndex.class).getBasicRoles(scope,
						instanceId));
	}

	/**
	 * Applies the instance's role changes sent via POST request to the sever.
	 * 
	 */
	@POST
	@Path("{instance}")
	@RequiresNoPermission(description = "Requires the basic permission to \"Assign Roles\"")
	@Operation(summary = "Apply basic role change for instance", description = "Applies the instance's role changes sent to the sever.", tags = "Permission" )
	public void postBasicRoleForInstance(
			@RequestBody(description = "", required = true) RoleChange roleChange,
			@Parameter(description = "The instance's id")
			@PathParam("instance") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. "
					+ "Represented by the enum values of EBasicPermissionScope.")
			@QueryParam("permission-scope") EBasicPermissionScope scope)
			throws StorageException {
		// The schema is read from the index first so that the change is checked before the
		// modifier is created and applied.
		PermissionUtils.checkBasicRoleChange(roleChange, openGlobalIndex(PermissionIndex.class).getRoleSchema());
		// This overload receives both the scope and the instance id, tying the change to a single
		// instance.
		getPermissions().createPermissionModifier().changeBasicRoleAssignments(scope,
				instanceId, roleChange);
	}

	/**
	 * Applies the role changes sent via POST request to the sever.
	 * 
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.EDIT_GLOBAL_ROLES)
	@Operation(summary = "Apply basic role change globally", description = "Applies the role changes sent to the sever.", tags = "Permission" )
	public void postBasicRoleGlobally(
			@RequestBody(description = "", required = true) RoleChange roleChange,
			@Parameter(description = "Determines the basic permission scope for the instances. "
					+ "Represented by the enum values of EBasicPermissionScope.")
			@QueryParam("permission-scope") EBasicPermissionScope scope)
			throws StorageException {
		// Same schema check as the per-instance endpoint, so both writes accept the same
		// RoleChange shapes.
		PermissionUtils.checkBasicRoleChange(roleChange, openGlobalIndex(PermissionIndex.class).getRoleSchema());
		// The overload without an instance id is used here; only the scope and the change are
		// passed.
		getPermissions().createPermissionModifier().changeBasicRoleAssignments(scope,
				roleChange);
	}

}
