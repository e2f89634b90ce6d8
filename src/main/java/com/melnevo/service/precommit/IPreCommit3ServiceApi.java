/*
 * Declares the JAX-RS contract for a token-based pre-commit flow: a PUT uploads changed file
 * contents for a commit and branch, a GET on a token sub-path polls for findings, and a DELETE at
 * the root discards the per-user pre-commit branches. The token returned by the PUT is the only
 * link between submission and polling, and the operation descriptions say it comes back empty once
 * nothing more needs polling. Every operation requires only project VIEW permission. The interface
 * sets no root @Path, so the URL prefix comes from where it is mounted.
 */
package com.melnevo.service.precommit;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * API for the pre-commit 3 service that is supposed to run in the background and listens on the changes in user
 * workspaces.
 */
public interface IPreCommit3ServiceApi {

	@PUT
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Request pre-commit 3.0 analysis", description = "Uploads new change data and analyzes them " +
			"on a user-specific pre-commit branch. The new content is uploaded as a map from path to new/changed " +
			"content. To mark deleted files (also after a rename), put null values into the map. The service returns " +
			"immediately with a list of already calculated findings and an optional pre-commit token that can be used " +
			"to poll for an updated list of findings given the new file contents. The initial finding response " +
			"contains already adjusted finding locations with regards to the passed content, this means no location " +
			"adjustment is needed on the client side. If all file contents match the content on the server, no " +
			"pre-commit polling token is returned. If pre-commit limits are exceeded, an optional error message is " +
			"returned, but the current findings are returned as well.",
			responses = @ApiResponse(responseCode = "200", description = "Returns the preliminary pre-commit result. " +
					"Any errors are encoded in the 'error' field of the response."),
			tags = { "Pre-Commit" })
	PreCommit3Result requestPreCommitAnalysis(@QueryParam("commit") String commit,
			@QueryParam("branch") @Parameter(description = "The repository branch that this " +
					"precommit-request is based on (the branch that the user works on when starting this request)") String branch,

			@RequestBody(description = "The paths and content of added, changed or deleted files. Files are " +
					"considered deleted if no content is given.", required = true) Map<String, String> fileContents,

			@QueryParam("handleFilePathsCaseInsensitive") @DefaultValue("false") boolean handleFilePathsCaseInsensitive)
			throws StorageException;

	/**
	 * The token is a required path segment below the root, so a GET without it matches no method
	 * here; it must be the token from an earlier PUT, and an empty token in the last response
	 * means there is nothing left to poll.
	 */
	@Path("{token}")
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Poll pre-commit 3.0 results", description = "Returns exactly the same response as the " +
			"initial finding request. It may, however, omit the list of findings unless the analysis is ready. If " +
			"the analysis is ready, the list of findings is returned (may be empty) and the token is empty.",
			tags = { "Pre-Commit" })
	PreCommit3Result pollPreCommitResults(@PathParam("token") String token) throws StorageException;

	/**
	 * Uses the same commit and branch query names as the PUT, so a client can pass the pair it
	 * submitted to remove just that branch; a name that is omitted binds to null.
	 */
	@DELETE
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Removes pre-commit 3.0 branches", description = "Removes data associated with the " +
			"pre-commit branches created for requests with the given parameters. If the query parameters are omitted, " +
			"all pre-commit branches for the current user are deleted.",
			tags = { "Pre-Commit" })
	void clearPreCommitBranch(@QueryParam("commit") String commit,
			@QueryParam("branch") String branch) throws StorageException;

}
