/*
 * Exposes the test gap badge over GET, which reads query parameters and is cacheable, and over
 * POST, which reads form parameters. Both funnel into one processing path. The cross-annotation
 * permission check runs first. If the request names a concrete issue, that issue must be found in
 * the project's issue indexes, otherwise a 404 is raised. Requests that get past these checks
 * become a TGA request that fetches and assesses data, and its ratio and per-state counts feed
 * TgaBadgeCreator to produce the SVG bytes.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CounterSet;

/**
 * Test Gap Analysis Badge Service.
 */
@Path("api/projects/{project}/test-gaps/badge")
public class TgaBadgeService extends CrossAnnotationServiceBase {

	/**
	 * GET variant. Responses carry a max-age of 1 and an ETag derived from both the analysis state
	 * and the request itself.
	 */
	@GET
	@Badge
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = "Get test gap badge", description = "Calculates the test gap badge for the given path or the given issue ID and returns the value as an SVG badge.", tags = {"Test Gap Analysis",
			"Badge"}, responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "404", description = "The given issue ID could not be found."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] getTestGapBadge(
			@Parameter(description = "Allows to specify badge format") @QueryParam("format") String format,
			@BeanParam CoverageSourceQueryParameters coverageParameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		return processRequest(format, coverageParameters, issueTgaParameters, timeIntervalBasedParameters,
				tgaRequestParameters);
	}

	/**
	 * POST variant. It differs only in reading coverage sources from form parameters and in having
	 * no cache annotation; processing is identical to GET.
	 */
	@POST
	@Badge
	@Operation(summary = "Get test gap badge", description = "Calculates the test gap badge for the given path or the given issue ID and returns the value as an SVG badge.", tags = {"Test Gap Analysis",
			"Badge"}, responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "404", description = "The given issue ID could not be found."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("image/svg+xml")
	public byte[] postTestGapBadge(
			@Parameter(description = "Allows to specify badge format") @QueryParam("format") String format,
			@BeanParam CoverageSourceFormParameters coverageParameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		return processRequest(format, coverageParameters, issueTgaParameters, timeIntervalBasedParameters,
				tgaRequestParameters);
	}

	/**
	 * Checks permissions, verifies issue existence, and delegates to badge creation.
	 */
	private byte[] processRequest(String format, CoverageSourceParameterBase coverageParameters,
								  IssueTgaParameters issueTgaParameters,
								  TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
								  TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		// Runs ahead of the issue lookup and before any TGA data is fetched.
		checkCrossAnnotationPermissions(coverageParameters);
		// Turns an unresolvable issue ID into a 404, with the ID quoted in the message, before any
		// TGA data is fetched.
		if (isUnknownIssue(tgaRequestParameters)) {
			throw new NotFoundException("Unknown issue with ID '" + tgaRequestParameters.getIssueId() + "'.");
		}
		return createTgaBadge(format, coverageParameters, issueTgaParameters, timeIntervalBasedParameters,
				tgaRequestParameters);
	}

	/**
	 * Returns true only when the request targets one concrete issue and no history is found for
	 * it. A null ID means no single issue is selected, so the method returns false without opening
	 * any index. The same applies to either the external or the internal ID of
	 * MethodIssueIndex.NO_ISSUE.
	 */
	private boolean isUnknownIssue(TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		String issueId = tgaRequestParameters.getIssueId();
		boolean isSingleIssueRequest = issueId != null && !issueId.equals(MethodIssueIndex.NO_ISSUE.getExternalId())
				&& !issueId.equals(MethodIssueIndex.NO_ISSUE.getInternalId());

		if (isSingleIssueRequest) {
			// Both indexes are opened only on this branch, so requests without a concrete issue
			// never touch them.
			IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
			IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);

			// An empty lookup result is the only way this method returns true.
			return IssueUtils.getSingleIssueHistoryForId(issueHistoryIndex, issueIndex, issueId, true).isEmpty();
		}

		return false;
	}

	/**
	 * Creates a test gap badge based on the provided parameters and returns it as a byte array.
	 */
	private byte[] createTgaBadge(String format, CoverageSourceParameterBase coverageSourceParameters,
								  IssueTgaParameters issueTgaParameters,
								  TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
								  TgaRequestQueryOptions tgaRequestParameters) throws StorageException {
		// Combines the coverage sources, time interval, request options and issue parameters into
		// one request object. createTgaRequest is inherited from CrossAnnotationServiceBase.
		ITgaRequest request = createTgaRequest(coverageSourceParameters, timeIntervalParameters, tgaRequestParameters,
				issueTgaParameters);
		AssessedTgaData assessedData = request.fetchAndAssessData();

		// The ratio calculation is told whether the request is execution-only. The same assessed
		// data can therefore yield different ratios depending on that flag.
		double tgaRatio = TgaAggregationUtils.calculateRatio(request.isExecutionOnly(), assessedData);
		// Only three of the counted states reach the badge. Any other ETestGapState values in the
		// counter are not shown.
		CounterSet<ETestGapState> tgaStates = TgaAggregationUtils.countStates(assessedData);
		// request.toString() becomes the text passed with the badge title. The format is forwarded
		// unchanged, so the creator alone decides the layout.
		return new TgaBadgeCreator(tgaRatio, tgaStates.getValue(ETestGapState.TESTED_CHURN),
				tgaStates.getValue(ETestGapState.UNTESTED_CHANGE), tgaStates.getValue(ETestGapState.UNTESTED_ADDITION),
				format, request.toString()).createBadge();
	}


}
