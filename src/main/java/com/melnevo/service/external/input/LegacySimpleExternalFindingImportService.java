/*
 * Preserves the older PUT endpoint for inserting per-file external findings, forwarding each call
 * to SimpleExternalFindingImportService's uploadExternalFindings. One variant takes a session id
 * from the path, and the other supplies "auto-create" and reuses the first, so both go through a
 * single LegacyApiUtils delegation. That delegation is handed the same two
 * LegacyExternalReportUploadServiceUtils helpers. Both variants require the EXTERNAL_UPLOADS
 * project permission, and their OpenAPI annotations list every documented failure as a 400.
 */
package com.melnevo.service.external.input;

import com.melnevo.index.report.generic.ExternalFindingFileData;
import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Insert analysis results into the system.
 */
@Hidden
@LegacyApi
@Path("p/{project}/add-external-findings")
public class LegacySimpleExternalFindingImportService extends ApiBase {

	/**
	 * Supplied by JAX-RS, so LegacyApiUtils can get an injected SimpleExternalFindingImportService
	 * rather than one built with new, which would have no context fields populated.
	 */
	@Context
	private ResourceContext resourceContext;

	/** @see SimpleExternalFindingImportService#uploadExternalFindings */
	@PUT
	@Path("{sessionId}")
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis", "Findings" }, responses = {
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Failed to parse provided report."), })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response insertAnalysisResults(@PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<ExternalFindingFileData> externalMetrics)
			throws StorageException {
		// The list of ExternalFindingFileData is handed over as is, and together with the session
		// id and query options it forms the whole call. The Response is produced by
		// LegacyApiUtils, and StorageException passes out through the throws clause.
		return LegacyApiUtils.apiCallWithSuccess(SimpleExternalFindingImportService.class, resourceContext,
				serviceInstance -> serviceInstance.uploadExternalFindings(sessionId, parameters,
						externalMetrics),
				LegacyExternalReportUploadServiceUtils.notFoundToBadRequestUnlessUnknownSession(),
				LegacyExternalReportUploadServiceUtils.closedSessionToInternalServerError());
	}

	/** @see SimpleExternalFindingImportService#uploadExternalFindings */
	@PUT
	@Operation(summary = "Insert results into session", description = "Adds results for one or more file to the session. For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.", tags = {
			"External Analysis", "Findings" }, responses = {
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Failed to parse provided report."), })
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response insertAnalysisResults(@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<ExternalFindingFileData> externalMetrics)
			throws StorageException {
		// Rerouted to the session-based overload with "auto-create", so no existing session is
		// named. This overload's response list therefore omits the two cases about a mismatch with
		// the values used to create a session.
		return insertAnalysisResults("auto-create", parameters, externalMetrics);
	}
}
