/*
 * Declares the JAX-RS contract for the public pre-commit flow: a POST whose path carries the base
 * commit uploads change data and answers with the name of the pre-commit branch, and a
 * parameterless GET at the root polls for the finding delta. No token connects the two calls, so
 * the poll cannot name which upload it refers to. Outcomes are signalled through status codes: 202
 * for an accepted upload, 413 for exceeded limits and 404 while polling an unfinished analysis.
 */
package com.melnevo.service.precommit;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * API for the pre-commit service that is supposed to run in the background and listens on the changes in user
 * workspaces.
 */
public interface IPreCommitServiceApi {

	/**
	 * A 404 here means the analysis is still running, not that something is missing, so a client
	 * keeps polling on 404 instead of treating it as a failure.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Poll pre-commit results",
			description = "Returns added/removed/missed findings if the analysis is finished.",
			responses = @ApiResponse(responseCode = "404", description = "Analysis is not finished yet"),
			tags = { "Pre-Commit" })
	FindingDelta pollPreCommitResults() throws StorageException;

	/**
	 * The .* pattern lets baseCommit span slashes, so a descriptor such as feature/x:12345, a
	 * branch with a slash followed by a millisecond timestamp, binds as one value. The return type
	 * is a raw Response so the implementation can pick 202 or 413 itself;
	 * handleFilePathsCaseInsensitive defaults to false.
	 */
	@POST
	@Path("{baseCommit : .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/plain")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Trigger pre-commit analysis",
			description = "Uploads new change data and analyzes them on a user-specific pre-commit branch."
					+ "Service that takes a parent commit as target path for performing pre-commit analysis.",
			responses = {
					@ApiResponse(responseCode = "202",
							description = "Returns the name of the artificial pre-commit branch that can be used " +
									"to reference the changes.",
							content = @Content(mediaType = MediaType.TEXT_PLAIN,
									schema = @Schema(implementation = String.class))),
					@ApiResponse(responseCode = "413",
							description = "At least one of the configured limits has been violated.") },
			tags = { "Pre-Commit" })
	Response processPreCommit(@PathParam("baseCommit") UnresolvedCommitDescriptor baseCommit,

			@RequestBody(description = "The content and paths of added, modified and removed files.", required = true)
					PreCommitUploadData uploadData,

			@QueryParam("handleFilePathsCaseInsensitive") @DefaultValue("false") boolean handleFilePathsCaseInsensitive)
			throws StorageException;

}
