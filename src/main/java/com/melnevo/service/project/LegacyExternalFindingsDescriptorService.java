/*
 * Exposes a hidden legacy PUT endpoint that creates an external findings description by passing
 * the request body to ExternalFindingsDescriptorService. The endpoint is guarded by the global
 * EDIT_EXTERNAL_FINDINGS_SCHEMA permission, and LegacyApiUtils wraps the delegated call into the
 * legacy success response.
 */
package com.melnevo.service.project;

import com.melnevo.index.configuration.ExternalFindingsDescription;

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
@Path("external-findings-description")
public class LegacyExternalFindingsDescriptorService extends ApiBase {

	/**
	 * Injected by JAX-RS and used to obtain the ExternalFindingsDescriptorService instance, so the
	 * container creates the delegate and injects its dependencies instead of this class
	 * constructing it.
	 */
	@Context
	private ResourceContext resourceContext;


	/**
	 * Provides legacy creation of an external findings description by delegating to
	 * {@link ExternalFindingsDescriptorService}.
	 */
	@PUT
	@Path("{typeId}")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_EXTERNAL_FINDINGS_SCHEMA)
	@Operation(summary = "Create external finding description",
			description = "Create a new external finding description in the system.")
	public Response createExternalFindingDescription(
			@RequestBody(required = true) ExternalFindingsDescription newDescription) throws StorageException {
		// The {typeId} path segment is not bound to any parameter, so only the body's content
		// reaches createElement and the path value has no effect.
		return LegacyApiUtils.apiCallWithSuccess(ExternalFindingsDescriptorService.class, resourceContext,
				externalFindingsDescriptorService -> externalFindingsDescriptorService.createElement(newDescription));
	}

}
