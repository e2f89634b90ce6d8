/*
 * Accepts a JSON list of review comments for a project and stores each as a finding in the fixed
 * partition code-review-findings, inside a session that is created and committed within the same
 * request. The endpoint fills the upload options and hands the comments to the base class's
 * process, which calls back into processRequest. There each comment becomes a finding with a
 * line-range location and the reviewer's name, grouped by uniform path and merged with the
 * findings the partition already holds at the session's commit.
 */
package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.IExternalUploadRequestPart;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Service that manages review comments in Melnevo.
 */
@Path("api/projects/{project}/findings/review-findings")
public class ReviewFindingImportService
		extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	/** Internal POST method that responds to normal JSON requests. */
	@POST
	@Operation(summary = "Create review finding", description = "Creates a code review finding.", tags = {
			"Findings" }, responses = {
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void createReviewFinding(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@RequestBody(required = true) List<ReviewComment> reviewComments) throws StorageException {

		// A new options object per request; the partition set here is what requirePartition checks
		// before the automatic session is created, and what checkParameters later compares,
		// trimmed, with the stored session partition.
		SessionBasedExternalAnalysisServiceQueryOptions parameters = new SessionBasedExternalAnalysisServiceQueryOptions();
		parameters.setCommit(commit);
		// The session is created from these same options, so this message matches the session's
		// own and passes the base class's message comparison.
		parameters.setUploadMessage("Code Review by " + serviceInfo.getUser().getFullName());
		parameters.setPartition("code-review-findings");

		// Copied into a list of the upload-part interface type because process takes that element
		// type; processRequest casts the elements back.
		List<IExternalUploadRequestPart> requestParts = new ArrayList<>(reviewComments);

		// With the auto-create value, process creates a session, runs processRequest and commits
		// the session; if a storage or web error escapes, the session is deleted and a failed
		// status is stored before the error is rethrown.
		process(HttpMethod.POST, requestParts, parameters, AUTO_CREATE_SESSION_PARAMETER);
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
			List<IExternalUploadRequestPart> externalData, SessionBasedExternalAnalysisServiceQueryOptions parameters)
			throws StorageException {

		List<ReviewComment> reviewComments = new ArrayList<>();
		for (IExternalUploadRequestPart datum : externalData) {
			// Every part is cast back to ReviewComment, as the only parts this class passes to
			// process are the comments from the endpoint.
			reviewComments.add((ReviewComment) datum);
		}

		// Findings are grouped by uniform path so that exactly one import info is created per
		// file. Comments on the same path keep their request order, after the findings the
		// partition already holds.
		ListMap<String, DetachedFinding> reviewFindingsByPath = new ListMap<>();
		for (ReviewComment reviewComment : reviewComments) {
			// The reviewer is the current user for every comment in the request.
			DetachedFinding reviewFinding = createReviewFinding(reviewComment, getUser());
			reviewFindingsByPath.add(reviewComment.uniformPath, reviewFinding);
		}

		// A null change means no path is left out: each path, from the partition's existing
		// findings or the new ones, yields one findings info, and the single resulting infos
		// object is inserted into the session.
		sessionIndex.insertAndMergeImportInfos(session,
				Collections.singletonList(createPartitionFindingsInfos(session, reviewFindingsByPath, null)));
	}

	/** Create a review finding with a region location for the provided comment. */
	private static DetachedFinding createReviewFinding(ReviewComment reviewComment, User reviewer) {
		// The comment's start and end line are passed through unchecked; the two arguments before
		// them are -1.
		return createReviewFinding(reviewComment.message,
				new TextRegionLocation(reviewComment.uniformPath, -1, -1, reviewComment.startLine, reviewComment.endLine),
				reviewer);
	}

	/** Create a review finding for the provided message, code location and reviewer. */
	public static DetachedFinding createReviewFinding(String message, ElementLocation location, User reviewer) {
		DetachedFinding reviewFinding = new DetachedFinding("Review Comment", "Code Review", message, location);
		// Stored as a property, so the reviewer's full name travels with the finding apart from
		// its message and location.
		reviewFinding.setProperty("Reviewer", reviewer.getFullName());
		return reviewFinding;
	}

	/**
	 * One element of the request body's JSON array; implementing the upload-part interface lets
	 * the list enter process unchanged. Line fields left out of the JSON stay 0 and left-out
	 * strings stay null.
	 */
	@ExportToTypeScript
	public static final class ReviewComment implements IExternalUploadRequestPart {
		/** The uniform path this comment is attached to. */
		@JsonProperty("uniformPath")
		private String uniformPath;

		/** The comment message */
		@JsonProperty("message")
		private String message;

		/** The line this review comment applies to */
		@JsonProperty("startLine")
		private int startLine;

		/** The line this review comment ends on */
		@JsonProperty("endLine")
		private int endLine;

		/**
		 * Used by Jackson for deserialization; the fields are then filled through their
		 * JsonProperty names.
		 */
		@JsonCreator
		public ReviewComment() {
		}

		/**
		 * Builds a comment directly in code, with no checks on the values.
		 */
		public ReviewComment(String uniformPath, String message, int startLine, int endLine) {
			this.uniformPath = uniformPath;
			this.message = message;
			this.startLine = startLine;
			this.endLine = endLine;
		}
	}

}
