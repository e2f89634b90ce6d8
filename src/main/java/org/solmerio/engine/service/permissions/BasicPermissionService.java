package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Set;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;

/** Service to query basic permissions of the current user. */
@Path("api/basic-permissions")
public class BasicPermissionService extends ApiBase {

	/**
	 * Returns a permission lookup for the whole permission scope.
	 * {@link PermissionLookup} is a class that can be used to answer
	 * permission queries.
	 * 
	 * @param permissionScope
	 *            Determines the basic permission scope for the instances.
	 *            Represented by the enum values of
	 *            {@link EBasicPermissionScope}.
	 */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Get permission lookup", description = "Returns a permission lookup for the whole permission scope", tags = "Permission" )
	public PermissionLookup<EBasicPermission> getPermissionLookup(
			@Parameter(description = "Determines the basic permission scope for the instances. "
					+ "Represented by the enum values of EBasicPermissionScope.", required = true)
			@QueryParam("permission-scope") EBasicPermissionScope permissionScope) {
		// No permission is needed because the lookup describes only the current user's own
		// permissions in the given scope.
		return getPermissions().getPermissionLookup(permissionScope);
	}

	/**
	 * Returns a set of basic permissions for a single instance identified by
	 * the instance ID.
	 * 
	 * @param permissionScope
	 *            Determines the basic permission scope for the instances.
	 */
	@GET
	@Path("{instanceId}")
	@RequiresNoPermission
	@Operation(summary = "Get permissions for an instance", description = "Returns a set "
			+ "of basic permissions for a single instance identified by the instance ID.", tags = "Permission" )
	public Set<EBasicPermission> getInstancePermissions(
			@Parameter(description = "ID of the instance to get the permissions for", required = true)
			@PathParam("instanceId") String instanceId,
			@Parameter(description = "Determines the basic permission scope for the instances. "
					+ "Represented by the enum values of EBasicPermissionScope.", required = true)
			@QueryParam("permission-scope") EBasicPermissionScope permissionScope) {
		// Builds the lookup for the whole scope and reads the permissions of one instance from it.
		return getPermissionLookup(permissionScope).getPermissions(instanceId);
	}

}
