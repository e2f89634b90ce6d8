/*
 * Lets a user replace the message of an existing review finding by running an import through the
 * review-finding base class. The POST method packs the finding id, new text, optional commit and a
 * commit message naming the user into query options. It then runs process with the "auto-create"
 * session id. The overridden createAnalysisImportInfoFindings supplies the import content: a fresh
 * review finding at the tracked finding's location.
 */
package com.melnevo.service.external.input;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Changes the message of a review finding.
 */
@Path("api/projects/{project}/review-findings/{findingId}/message")
public class ReviewFindingChangeMessageService
		extends ReviewFindingServiceBase<ReviewFindingChangeMessageService.ReviewFindingChangeMessageServiceQueryOptions> {

	@POST
	@Operation(summary = "Changes review finding message", description = "Change the message of a review finding.", tags = {
			"Findings" }, responses = {
					@ApiResponse(responseCode = "404", description = "Finding with given ID not found."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."), })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void changeReviewFindingMessage(
			@Parameter(description = "ID of the resolved finding") @PathParam("findingId") String findingId,
			@Parameter(description = "The new finding message") @QueryParam("message") String message,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The commit message is the fixed prefix followed by the caller's full name from
		// serviceInfo, so each such change names the user who made it.
		ReviewFindingChangeMessageServiceQueryOptions parameters = new ReviewFindingChangeMessageServiceQueryOptions(
				commit, findingId, message,
				"Code Review Finding Change by " + serviceInfo.getUser().getFullName());

		// No request data is passed because everything the import needs travels in parameters, and
		// "auto-create" is used instead of an existing session id.
		process(HttpMethod.POST, null, parameters, "auto-create");
	}

	@Override
	protected ExternalAnalysisImportInfoFindings createAnalysisImportInfoFindings(TrackedFinding trackedFinding,
			ReviewFindingChangeMessageServiceQueryOptions parameters) {
		// The replacement reuses the tracked finding's location and takes the current user, so the
		// message is the only input that comes from the request.
		DetachedFinding newFinding = ReviewFindingImportService.createReviewFinding(parameters.findingMessage,
				trackedFinding.getLocation(), getUser());
		// Keyed by the location's uniform path, the result holds the new finding in the first list
		// and the tracked finding it was built from in the second.
		return new ExternalAnalysisImportInfoFindings(trackedFinding.getLocation().getUniformPath(),
				List.of(newFinding), List.of(trackedFinding));
	}

	static class ReviewFindingChangeMessageServiceQueryOptions extends ReviewFindingServiceQueryOptions {

		/**
		 * The new finding text, kept apart from the commit message that goes to the superclass.
		 */
		private final String findingMessage;

		/**
		 * The constructor is private, so only the enclosing service creates these options.
		 */
		private ReviewFindingChangeMessageServiceQueryOptions(UnresolvedCommitDescriptor commit, String findingId,
				String findingMessage, String commitMessage) {
			super(commit, findingId, commitMessage);
			this.findingMessage = findingMessage;
		}
	}
}
