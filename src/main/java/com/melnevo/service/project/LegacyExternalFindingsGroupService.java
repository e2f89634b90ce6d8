/*
 * Exposes a hidden legacy PUT endpoint that creates an external analysis group by passing the
 * request body to ExternalFindingsGroupService. The endpoint is guarded by the global
 * EDIT_EXTERNAL_FINDINGS_SCHEMA permission, and LegacyApiUtils turns the delegated call into the
 * legacy success response.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ExternalAnalysisGroup;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

@LegacyApi
@Hidden
@Path("external-findings-group")
public class LegacyExternalFindingsGroupService extends ApiBase {

	/**
	 * Used to obtain ExternalFindingsGroupService from the container, so the delegate gets its own
	 * injected dependencies.
	 */
	@Context
	private ResourceContext resourceContext;


	/**
	 * Provides legacy creation of an external analysis group by delegating to
	 * {@link ExternalFindingsGroupService}.
	 */
	@PUT
	@Path("{groupName}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Create external analysis group", description = "Creates the external analysis group identified by the given name.")
	public Response createExternalAnalysisGroup(@RequestBody(required = true) ExternalAnalysisGroup newValue) throws StorageException {
		// The {groupName} path segment is never bound to a parameter, so the group that is created
		// is defined only by the request body.
		return LegacyApiUtils.apiCallWithSuccess(ExternalFindingsGroupService.class, resourceContext, externalFindingsGroupService -> externalFindingsGroupService.createElement(newValue));
	}
}
