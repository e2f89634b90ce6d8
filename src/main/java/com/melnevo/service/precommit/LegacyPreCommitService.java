/*
 * Serves the older pre-commit URLs under p/{project}/pre-commit by delegating every call to
 * PreCommitService and adapting inputs and outputs. Uploads arrive as raw bytes that are parsed
 * and validated here, so malformed bodies fail with 400 before the delegate is involved. Responses
 * are reshaped on the way back: a NotFoundException from the delegate's poll becomes an empty
 * result, and an accepted upload's 202 is rewritten to 200. @Hidden keeps the resource out of the
 * generated OpenAPI description.
 */
package com.melnevo.service.precommit;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration service to submit pre-commit analysis requests.
 *
 * This class is exposed in the public api via the {@link PreCommitService}.
 *
 * It accepts the upload data as raw JSON content and delegates to the {@link PreCommitService}.
 */
@Hidden
@LegacyApi
@Path("p/{project}/pre-commit")
public class LegacyPreCommitService extends ApiBase {

	/**
	 * Injected by JAX-RS; getResource yields a PreCommitService instance initialized in the
	 * context of the current request, which is how each method here reaches the delegate.
	 */
	@Context
	private ResourceContext resourceContext;

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get pre-commit results", description = "Returns a added/removed/missed findings if the " +
			"analysis is finished.",
			responses = @ApiResponse(responseCode = "204", description = "Analysis is not finished yet"),
			tags = { "Pre-Commit" })
	public FindingDelta pollPreCommitResults() throws StorageException {
		try {

			// A NotFoundException from the delegate is treated as the analysis not being finished
			// yet.
			return resourceContext.getResource(PreCommitService.class).pollPreCommitResults();
		} catch (NotFoundException e) {
			// Returning null makes JAX-RS send 204 No Content, matching the documented
			// not-finished response; any other exception from the delegate, StorageException
			// included, propagates unchanged.
			return null;
		}
	}

	@GET
	@Path("{baseCommit : .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get pre-commit results", description = "Returns a added/removed/missed findings if the " +
			"analysis is finished.",
			responses = @ApiResponse(responseCode = "204", description = "Analysis is not finished yet"),
			tags = { "Pre-Commit" })
	public FindingDelta pollPreCommitResultsWithIgnoreCommit() throws StorageException {
		// The baseCommit path segment is matched but never bound, so a GET with any trailing path,
		// slashes included, returns the same result as the root poll.
		return pollPreCommitResults();
	}

	/**
	 * Accepting any Content-Type works because the body is read as raw bytes and parsed as JSON by
	 * parseUploadData instead of by a JAX-RS entity provider.
	 */
	@PUT
	@Path("{baseCommit : .*}")
	@Consumes("*/*")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get pre-commit results", description = "Uploads new change data and analyzes them on a " +
			"user-specific pre-commit branch.Service that takes a parent commit as target path for performing " +
			"pre-commit analysis.",
			responses = @ApiResponse(responseCode = "413",
					description = "At least one of the configured limits has been violated."),
			tags = { "Pre-Commit" })
	public Response processPreCommit(@PathParam("baseCommit") UnresolvedCommitDescriptor unresolvedBaseCommit,

			@RequestBody(required = true) byte[] content,

			@QueryParam("handleFilePathsCaseInsensitive") @DefaultValue("false") boolean handleFilePathsCaseInsensitive)
			throws StorageException {
		PreCommitUploadData uploadData = parseUploadData(content);

		Response response = resourceContext.getResource(PreCommitService.class)
				.processPreCommit(unresolvedBaseCommit, uploadData, handleFilePathsCaseInsensitive);
		// Response.fromResponse copies entity and headers, so only the status changes: a delegate
		// answer of 202 carrying the branch name reaches the client as 200 with the same body,
		// while 413 and every other status pass through as they are.
		if (response.getStatus() == Response.Status.ACCEPTED.getStatusCode()) {
			return Response.fromResponse(response).status(Response.Status.OK).build();
		} else {
			return response;
		}
	}

	/**
	 * Turns the request body into validated upload data, mapping both unparsable JSON and
	 * incomplete data to 400 Bad Request.
	 */
	private static PreCommitUploadData parseUploadData(byte[] content) {
		try {
			String json = StringUtils.bytesToString(content);
			PreCommitUploadData uploadData = JsonUtils.deserializeFromJsonWithNullCheck(json,
					PreCommitUploadData.class);
			// Rejects data that deserialized but fails isValid; this BadRequestException is not a
			// SolmeRioException, so the catch below lets it through untouched.
			if (!uploadData.isValid()) {
				throw new BadRequestException(
						"Upload could not successfully be validated. Are all fields of " +
								PreCommitUploadData.class.getSimpleName() + " set?"
				);
			}
			return uploadData;
		} catch (SolmeRioException e) {
			// Keeps the parse failure as the cause while the client message names only the
			// expected type.
			throw new BadRequestException(
					"Could not parse request content. Must be of type " +
							PreCommitUploadData.class.getSimpleName(),
					e
			);
		}
	}
}
