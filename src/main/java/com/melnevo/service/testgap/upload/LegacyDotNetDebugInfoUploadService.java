/*
 * Keeps the retired debug-info upload path working by forwarding its POST and DELETE requests to
 * DotNetDebugInfoUploadService. Both methods pass the service class and the injected resource
 * context to LegacyApiUtils.apiCallWithSuccess. Each lambda calls the matching method of the newer
 * service with the unchanged arguments, so all parsing and storage logic for debug info lives in
 * that service, and changes there take effect on this path too.
 */
package com.melnevo.service.testgap.upload;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.glassfish.jersey.media.multipart.MultiPart;

/**
 * REST Service for upload of debugging information.
 *
 * Compatibility layer for decommissioned Melnevo API.
 */
@Hidden
@LegacyApi
@Path("p/{project}/dotnet-debug-info-upload")
public class LegacyDotNetDebugInfoUploadService extends ApiBase {

	/**
	 * Injected by JAX-RS and handed to every delegated call together with the target service
	 * class.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * POST: upload debug info. Processes an upload of method mapping information.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Upload debug info",
			description = "Uploads PDB or MDB files for analysis. Processes an upload of method mapping information.",
			tags = {"External Analysis", "Debugging"})
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@SuppressWarnings("unchecked")
	public Response uploadDebugInfo(
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true)
			@QueryParam("version") String version,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t") UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) MultiPart multiPart) throws StorageException {
		// The multipart body goes through whole, with no filtering of parts by name, unlike the
		// ephemeral-trace compatibility endpoint. Version and commit are forwarded exactly as
		// received, even when they are null because the query parameter is absent.
		return LegacyApiUtils.apiCallWithSuccess(DotNetDebugInfoUploadService.class, resourceContext,
				service -> service.uploadDebugInfo(version, commit, multiPart));
	}

	/**
	 * DELETE: remove debug information for a program version.
	 */
	@DELETE
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Operation(summary = "Delete debug info", description = "Deletes a program version.", tags = {"External Analysis", "Debugging"})
	@SuppressWarnings("unchecked")
	public Response removeUploadedDebugInfo(
			@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true)
			@QueryParam("version") String version) throws StorageException {
		// Only the version is forwarded, so removal is keyed by program version alone, with no
		// commit or partition involved.
		return LegacyApiUtils.apiCallWithSuccess(DotNetDebugInfoUploadService.class, resourceContext,
				service -> service.removeUploadedDebugInfo(version));
	}

}
