/*
 * Keeps hidden legacy PUT paths under p/{project}/add-external-metrics working by forwarding
 * metric uploads to ExternalMetricsUploadService.uploadExternalMetrics. The call goes through a
 * resource obtained from the injected ResourceContext, so schema checks, value conversion and
 * session merging match the current endpoint exactly. The PUT with a session id appends to that
 * session. The PUT without one passes "auto-create", which the current endpoint's parameter
 * description defines as creating a session, uploading and committing in one step. Only the error
 * mapping for the legacy responses differs from the current endpoint.
 */
package com.melnevo.service.external.input;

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
 * Hidden keeps these paths out of the generated OpenAPI description, while the path itself stays
 * reachable.
 */
@Hidden
@LegacyApi
@Path("p/{project}/add-external-metrics")
public class LegacyExternalMetricsUploadService extends ApiBase {

	/**
	 * Injected by JAX-RS per request and used to obtain the current metrics upload resource with
	 * its own injections.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Put external metrics
	 *
	 * @return HTTP status 200.
	 */
	@PUT
	@Path("{sessionId}")
	@Operation(
			summary = "Insert results into session",
			description = "Adds results for one or more file to the session. " +
					"For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.",
			tags = "External Analysis",
			responses = {
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload value for metric which is not configured in the metric schema."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload null value for metric which is not allowed."),
					@ApiResponse(responseCode = "400", description = "Upload of counter set metrics not supported."),
					@ApiResponse(responseCode = "400", description = "Unknown/unsupported value type."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-list/non-array value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Expected array/list of size 3 for an assessment metric."),
					@ApiResponse(responseCode = "400", description = "Upload of null value as component type of an assessment metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value as component type for assessment metric is not supported.")
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@SuppressWarnings("deprecation")
	public Response insertAnalysisResults(
			@PathParam("sessionId")
			String sessionId,
			@BeanParam
			SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true)
			List<ExternalMetricsUploadService.ExternalMetricsEntry> externalMetrics
	) throws StorageException {
		// Reuses the current service's body type, so the JSON shape of each entry, with its path
		// and metrics properties, is the same on both paths. The mappers change only how errors
		// are reported, not what is accepted.
		return LegacyApiUtils.apiCallWithSuccess(
				ExternalMetricsUploadService.class, resourceContext,
				resource -> resource.uploadExternalMetrics(sessionId, parameters, externalMetrics),
				LegacyExternalReportUploadServiceUtils.notFoundToBadRequestUnlessUnknownSession(),
				LegacyExternalReportUploadServiceUtils.closedSessionToInternalServerError()
		);
	}

	/**
	 * Put external metrics into an automatically created session.
	 *
	 * @return HTTP status 200.
	 */
	@PUT
	@Operation(
			summary = "Insert results into session",
			description = "Adds results for one or more file to the session. " +
					"For performance reasons, it is recommended to batch calls to this service, i.e. not commit all files using single calls.",
			tags = "External Analysis",
			responses = {
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload value for metric which is not configured in the metric schema."),
					@ApiResponse(responseCode = "400", description = "Attempted to upload null value for metric which is not allowed."),
					@ApiResponse(responseCode = "400", description = "Upload of counter set metrics not supported."),
					@ApiResponse(responseCode = "400", description = "Unknown/unsupported value type."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-list/non-array value for this type of metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Expected array/list of size 3 for an assessment metric."),
					@ApiResponse(responseCode = "400", description = "Upload of null value as component type of an assessment metric is not supported."),
					@ApiResponse(responseCode = "400", description = "Upload of non-numeric value as component type for assessment metric is not supported.")
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response insertAnalysisResults(
			@BeanParam
			SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true)
			List<ExternalMetricsUploadService.ExternalMetricsEntry> externalMetrics) throws StorageException {
		// Forwards to the session-id overload with "auto-create", so the entries pass through the
		// same conversion and error mapping.
		return insertAnalysisResults(
				"auto-create", parameters, externalMetrics);
	}
}
