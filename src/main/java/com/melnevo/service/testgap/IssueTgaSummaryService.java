/*
 * Computes the test-gap state counts for one issue named in the path. GET binds the coverage
 * source parameters from the query string and POST from a form; both call processRequest. It
 * checks cross-annotation read permission, resolves the path id to a single issue (404 when none
 * is found), and preloads the commit-issue mapping cache for that one issue. It then builds a
 * TgaIssueRequest, assesses its data and counts the states into a TgaSummary.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.utils.IssueUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Collections;

import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Issue TGA Summary Service */
@Path("api/projects/{project}/issues/{issueId}/tga-summary")
public class IssueTgaSummaryService extends CrossAnnotationServiceBase {

	/**
	 * Shared by the GET and POST parameter docs so both endpoints describe the same id format:
	 * connector id, '|', then the tracker's own issue id, with the bare issue id also accepted.
	 */
	private static final String ISSUE_ID_PARAMETER_DESCRIPTION =
			"ID of the issue to retrieve the TGA summary for. " +
					"The format is the connector ID of the originating issue tracker/requirements management tool " +
					"(as specified in the connector settings in the project configuration), followed by " +
					"the separator '|', followed by the ID of the issue, " +
					"as it is provided by the external issue tracker/requirements management tool. " +
					"For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with " +
					"the connector ID \"issues1\". " +
					"The expected ID is then \"issues1|TS-123\". " +
					"For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but discouraged.";

	/**
	 * The ETag comes from the analysis state and the request only; unlike the issue query
	 * endpoint, no issue last-updated contributor is included.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get TGA summary",
			description = "Retrieves the TGA summary for a single issue.",
			tags = { "Test Gap Analysis", "Issues" },
			responses = {
					@ApiResponse(responseCode = "404", description = "The given issue ID could not be found."),
					@ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found")
			})
	@Cache(
			maxAge = 1,
			eTagContributors = {
					AnalysisStateContributor.class,
					RequestContributor.class
			})
	@PublicApi(since = EMelnevoVersion.VERSION_7_6_0)
	public TgaSummary getIssueTgaSummary(
			@Parameter(description = ISSUE_ID_PARAMETER_DESCRIPTION)
			@PathParam("issueId")
			String issueId,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters
	) throws StorageException, NotFoundException {
		return processRequest(issueId, issueTgaParameters, coverageSourceParameters);
	}

	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get TGA Summary",
			description =
					"Retrieves the TGA summary for a single issue. "
							+ "Is equivalent to the GET endpoint, but allows to work around too long URLs. "
							+ "However GET should be preferred as the GET request is cachable.",
			tags = { "Test Gap Analysis", "Issues" },
			responses = {
					@ApiResponse(responseCode = "404", description = "The given issue ID could not be found."),
					@ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found")
			}
	)
	@PublicApi(since = EMelnevoVersion.VERSION_7_6_0)
	public TgaSummary postIssueTgaSummary(
			@Parameter(description = ISSUE_ID_PARAMETER_DESCRIPTION)
			@PathParam("issueId")
			String issueId,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam CoverageSourceFormParameters coverageSourceParameters
	) throws StorageException, NotFoundException {
		return processRequest(issueId, issueTgaParameters, coverageSourceParameters);
	}

	private TgaSummary processRequest(String issueId, IssueTgaParameters issueTgaParameters,
									  CoverageSourceParameterBase coverageSourceParameters)
			throws StorageException, NotFoundException {
		// Permission is checked before the issue index is opened or any coverage is read.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// An empty lookup result becomes a 404 naming the requested id. Afterwards the resolved
		// issue's own id from getId is used instead of the raw path string, so every later step
		// sees the id the index returned, even when the path held only the bare tracker id.
		MelnevoIssue.MelnevoIssueId actualIssueId = IssueUtils
				.getSingleIssueForId(
						openProjectIndex(IssueIndex.class, null),
						issueId,
						true)
				.orElseThrow(() -> new NotFoundException("Unknown issue with ID '" + issueId + "'."))
				.getId();
		// The same preloading helper as for issue queries is used, here with a one-element list,
		// so TgaIssueRequest receives the cache type it expects.
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils
				.createAndPreloadIssueMappingCache(serviceInfo, Collections.singletonList(actualIssueId));

		TgaIssueRequest request = TgaIssueRequest.createRequest(
				actualIssueId,
				coverageSourceParameters,
				issueTgaParameters,
				serviceInfo,
				mappingIndexCache);
		// The assessment yields one AssessedTgaData, whose state counts form the whole summary.
		// There is no summing across issues as in the query service.
		AssessedTgaData assessedData = request.fetchAndAssessData();
		return new TgaSummary(TgaAggregationUtils.countStates(assessedData));
	}
}
