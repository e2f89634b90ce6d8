/*
 * Serves the older per-project upload path for external reports by turning each request into a
 * call on ExternalReportUploadService. Parameters may arrive in the URI or as form fields; they
 * are merged into one string map, from which the session id and the new service's query options
 * are both derived. The form parts named report are forwarded as the uploaded files, and the call
 * runs through a legacy helper that also receives two error mappings.
 */
package com.melnevo.service.upload;

import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.UriInfo;

import java.util.Map;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * Hidden from the generated API documentation and marked as legacy; it keeps no state beyond the
 * two injected context fields.
 */
@Hidden
@LegacyApi
@Path("p/{project}/external-report")
public class LegacyExternalReportUploadService extends ApiBase {

	/** {@link UriInfo} for accessing URI parameters. */
	@Context
	private UriInfo uri;

	/**
	 * Handed to the helper together with the target class, so that the ExternalReportUploadService
	 * instance the lambda calls can be obtained within the current request.
	 */
	@Context
	private ResourceContext resourceContext;

	/** POST endpoint for report uploads. */
	@POST
	@Operation(
			summary = "Upload report",
			description = "Imports external analysis results.",
			tags = "External Analysis",
			responses = {
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(
							responseCode = "400",
							description = "Provided partition name is different from the one used to create the " +
									"session."),
					@ApiResponse(
							responseCode = "400",
							description = "Provided upload message is different from the one used to create the " +
									"session."),
					@ApiResponse(
							responseCode = "400",
							description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(
							responseCode = "400",
							description = "Upload was rejected, because it refers to a timestamp too far back in time."
					),
					@ApiResponse(responseCode = "400", description = "Upload format is not supported by Melnevo."),
					@ApiResponse(responseCode = "400", description = "Upload format is not supported for upload."),
					@ApiResponse(
							responseCode = "400",
							description = "No reports provided via the report multi-part form data parameter"),
			}
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Consumes("multipart/form-data")
	public Response uploadReportWithQueryParams(
			@RequestBody(required = true) FormDataMultiPart multiPart)
			throws Exception {
		// This merged map is the only source for both the session id and the converted options
		// below.
		Map<String, String> parameters = LegacyExternalReportUploadServiceUtils.mergeParameters(uri, multiPart);
		String sessionId = getSessionId(parameters);
		// The lambda calls the new endpoint with the converted options, and the two mappings are
		// passed alongside it. This endpoint's declared responses use 400 where the new endpoint
		// declares 404; an unknown session is one example.
		return LegacyApiUtils.apiCallWithSuccess(ExternalReportUploadService.class, resourceContext, r ->
						r.uploadReport(sessionId,
								LegacyExternalReportUploadServiceUtils
										.toExternalReportUploadServiceQueryOptionsObject(parameters),
								filterBodyParts(multiPart, "report")),
				LegacyExternalReportUploadServiceUtils.notFoundToBadRequestUnlessUnknownSession(),
				LegacyExternalReportUploadServiceUtils.closedSessionToInternalServerError());
	}

	/**
	 * A missing session parameter falls back to "auto-create", the value the new endpoint
	 * documents for creating a session, uploading and committing in one step.
	 */
	private static String getSessionId(Map<String, String> parameters) {
		String sessionId = parameters.get("session");
		if (sessionId == null) {
			sessionId = "auto-create";
		}
		return sessionId;
	}
}
