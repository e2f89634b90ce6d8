/*
 * Keeps hidden legacy REST paths under p/{project}/external-analysis working by forwarding each
 * call to the current session and import services. The services are obtained through the injected
 * ResourceContext. A client gets a session id with GET, sends one or more batches of results with
 * PUT, and then either commits with POST or aborts with DELETE. The PUT without a session id
 * passes "auto-create" instead. Apart from session creation, each call goes through
 * LegacyApiUtils.apiCallWithSuccess, and some calls add mappers that adapt the target service's
 * errors to the status codes documented for the legacy paths.
 */
package com.melnevo.service.external.input;

import com.melnevo.service.upload.base.LegacyExternalReportUploadServiceUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;

/**
 * Hidden keeps these paths out of the generated OpenAPI description, while the path itself stays
 * reachable.
 */
@Hidden
@LegacyApi
@Path("p/{project}/external-analysis")
public class LegacyExternalAnalysisImportService extends ApiBase {

	/**
	 * Injected by JAX-RS per request; getResource on it creates a resource instance with its own
	 * injections filled in, which a plain constructor call would not give.
	 */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Obtain a session to which external analysis results for the given
	 * partition and upload message can be sent.
	 *
	 * @return HTTP status 200 and the session ID.
	 */
	@GET
	@Operation(
			summary = "Get session ID",
			description = "This endpoint is used to obtain a new session ID.",
			tags = "External Analysis",
			responses = {
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time.")
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response obtainSessionId(
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
		// The session service is obtained through the resource context so that it sees the same
		// request context as this legacy resource.
		ExternalAnalysisSessionService resource = resourceContext.getResource(ExternalAnalysisSessionService.class);
		// The new session id is returned as a plain-text body.
		return LegacyApiUtils.plainText(resource.createSession(parameters));
	}

	/**
	 * Commit results given in session.
	 *
	 * @param sessionId The ID of the session to commit.
	 * @return HTTP status 200.
	 */
	@POST
	@Path("{sessionId}")
	@Operation(
			summary = "Upload external metrics",
			description = "Commits and closes the given session." +
					"The content of the request body is ignored.",
			tags = "External Analysis",
			responses = @ApiResponse(responseCode = "404", description = "No session with provided id found.")
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response commitAnalysisResults(@PathParam("sessionId") String sessionId
	) throws StorageException {
		// Commit passes no error mappers, so errors from the session service are handled without
		// the conversions used by the insert endpoint.
		return LegacyApiUtils.apiCallWithSuccess(
				ExternalAnalysisSessionService.class, resourceContext,
				resource -> resource.commitAnalysisResults(sessionId)
		);
	}

	/**
	 * Put external analysis results.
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
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time.")
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@SuppressWarnings("deprecation")
	public Response insertAnalysisResults(
			@PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) ExternalAnalysisImportInfos importInfos
	) throws StorageException {
		// The two mapper arguments adjust the error responses of the import service for this
		// legacy path, which documents its session and revision problems as status 400.
		return LegacyApiUtils.apiCallWithSuccess(
				ExternalAnalysisImportService.class, resourceContext,
				resource -> resource.uploadExternalAnalysisResults(sessionId, parameters, importInfos),
				LegacyExternalReportUploadServiceUtils.notFoundToBadRequestUnlessUnknownSession(),
				LegacyExternalReportUploadServiceUtils.closedSessionToInternalServerError()
		);
	}

	/**
	 * Put external analysis results into an automatically created session.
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
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "400", description = "No session with provided id found."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time.")
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response insertAnalysisResults(
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) ExternalAnalysisImportInfos externalAnalysisImportInfos
	) throws StorageException {
		// Delegates to the session-id overload with the literal "auto-create" as session id; all
		// validation and error mapping therefore happen there.
		return insertAnalysisResults(
				"auto-create", parameters, externalAnalysisImportInfos);
	}

	/**
	 * Delete session.
	 *
	 * @return HTTP status 200.
	 */
	@DELETE
	@Path("{sessionId}")
	@Operation(
			summary = "Delete session",
			description = "This method is used to delete a session in case of abortion.",
			tags = "External Analysis",
			responses = @ApiResponse(responseCode = "400", description = "No session with provided id found.")
	)
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public Response deleteAnalysisResults(
			@PathParam("sessionId")
			@Parameter(description = "If session ID is provided, the results will be appended to the given session instead of creating a new session. "
					+ "Use \"auto-create\" in place of session ID to create a new session, perform upload and commit session in one step.") String sessionId
	) throws StorageException {
		// Wrapping not-found in a bad request matches the 400 that this path documents for an
		// unknown session id.
		return LegacyApiUtils.apiCallWithSuccess(
				ExternalAnalysisSessionService.class, resourceContext,
				resource -> resource.deleteAnalysisResults(sessionId),
				LegacyApiUtils.wrapNotFoundInBadRequest()
		);
	}
}
