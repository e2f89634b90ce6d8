package org.solmerio.engine.service.permissions;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/** Service for retrieving the role schema (all existing global and project roles). */
@Path("api/roles")
public class RoleSchemaService extends ApiBase {

	/** Returns the RoleSchema holding all existing global and project roles. */
	@GET
	@RequiresNoPermission
	@Operation(summary = "Get role schema", description = "Returns the RoleSchema holding all existing global and project roles.", tags = "Permission")
	public RoleSchemaData getRoleSchema() throws StorageException {
		RoleSchema res = openGlobalIndex(PermissionIndex.class).getRoleSchema();
		return new RoleSchemaData(res.getGlobalRoles(), res.getProjectRoles());
	}
}
