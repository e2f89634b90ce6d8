/*
 * Acts on one existing review finding, named by its ID in the URL, through an automatically
 * created and committed session. The endpoint builds the options and calls process with no request
 * body; the inherited processRequest looks the finding up at the requested commit and calls
 * createAnalysisImportInfoFindings here to build the change for that finding's file, which is
 * uploaded together with the partition's other findings.
 */
package com.melnevo.service.external.input;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.external_analysis.ExternalAnalysisImportInfoFindings;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Service that manages review comment resolutions in Melnevo.
 */
@Path("api/projects/{project}/review-findings/{findingId}/resolution")
public class ReviewFindingResolutionService extends ReviewFindingServiceBase<ReviewFindingServiceQueryOptions> {

	/** Internal POST method that responds to normal JSON requests. */
	@POST
	@Operation(summary = "Resolve code review finding", description = "Mark the provided code review finding as resolved.", tags = {
			"Findings" }, responses = { @ApiResponse(responseCode = "404", description = "Finding with given ID not found."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void resolveReviewFinding(
			@Parameter(description = "ID of the resolved finding") @PathParam("findingId") String findingId,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {

		// Logged before process starts its own logging of the upload step.
		logManager.logParameter("id", findingId);
		ReviewFindingServiceQueryOptions parameters = new ReviewFindingServiceQueryOptions(commit, findingId,
				"Code Review Finding Resolution by " + serviceInfo.getUser().getFullName());
		// No request parts are needed: the inherited processRequest reads only the finding ID and
		// commit from the options.
		process(HttpMethod.POST, null, parameters, AUTO_CREATE_SESSION_PARAMETER);
	}

	@Override
	protected ExternalAnalysisImportInfoFindings createAnalysisImportInfoFindings(TrackedFinding trackedFinding,
			ReviewFindingServiceQueryOptions parameters) {
		// The file path comes from the finding's own location, so the base class leaves that file
		// out of its re-upload and sends this info instead, with an empty findings list and the
		// tracked finding as the only element of the last list.
		return new ExternalAnalysisImportInfoFindings(trackedFinding.getLocation().getUniformPath(),
				Collections.emptyList(), List.of(trackedFinding));
	}
}
