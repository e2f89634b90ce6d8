/*
 * Serves the test gap percentage for a uniform path or an issue over both GET and POST. Both
 * endpoints pass their bean parameters to one private helper that checks cross-annotation
 * permissions, builds a TGA request, fetches and assesses its data, and returns the ratio from
 * TgaAggregationUtils. The two endpoints differ in where coverage sources are read from: GET uses
 * query parameters and carries a @Cache annotation, while POST uses form parameters and has no
 * caching annotation. The permission check always comes first, so no request is built and no data
 * is fetched before it has run.
 */
package com.melnevo.service.testgap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.ITgaRequest;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/**
 * Service to compute the test gap percentage for the given uniform path or issue.
 */
@Path("api/projects/{project}/test-gaps/percentage")
public class TgaPercentageService extends CrossAnnotationServiceBase {

	/**
	 * GET variant, cached with maxAge 1 and ETag contributors for the analysis state and the
	 * request; coverage sources arrive as CoverageSourceQueryParameters.
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	@Operation(summary = "Get test gap percentage", description = "Calculates the TGA percentage for the given uniform path or the given issue ID.", tags = "Test Gap Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
			@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6)
	public Double getTgaPercentage(
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters
	) throws StorageException {
		// Delegates unchanged, so GET and POST compute the same value for equal inputs.
		return processTgaPercentageRequest(issueTgaParameters, timeIntervalParameters, tgaRequestParameters,
				coverageSourceParameters);
	}

	@POST
	@Operation(summary = "Get test gap percentage", description = "Calculates the TGA percentage for the given uniform path or the given issue ID.", tags = "Test Gap Analysis", responses = {
			@ApiResponse(responseCode = "400", description = "Could not find actual commit for given branch at given timestamp."),
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base."),
			@ApiResponse(responseCode = "404", description = "Found no issue for the provided id."),
			@ApiResponse(responseCode = "409", description = "Found multiple issues for the provided id.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_6)
	public Double postTgaPercentage(
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam CoverageSourceFormParameters coverageSourceParameters
	) throws StorageException {
		// Same delegation as GET; only the concrete coverage source parameter type differs.
		return processTgaPercentageRequest(issueTgaParameters, timeIntervalParameters, tgaRequestParameters,
				coverageSourceParameters);
	}

	/**
	 * Takes the common base type CoverageSourceParameterBase so both the query and the form
	 * variant share this path; the Double returned by calculateRatio is passed through without
	 * rounding or conversion.
	 */
	private Double processTgaPercentageRequest(IssueTgaParameters issueTgaParameters,
											   TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
											   TgaRequestQueryOptions tgaRequestParameters,
											   CoverageSourceParameterBase coverageSourceParameters) throws StorageException {

		// Runs before the request is built, so a failing check ends the call before any data is
		// read from storage.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// The inherited factory combines all four parameter groups, including the issue
		// parameters, into one request; whether it targets a path or an issue is decided there,
		// not here.
		ITgaRequest request = createTgaRequest(
				coverageSourceParameters,
				timeIntervalParameters,
				tgaRequestParameters,
				issueTgaParameters
		);

		// Performs the storage access; a StorageException propagates to the endpoint caller
		// unchanged.
		AssessedTgaData assessedData = request.fetchAndAssessData();

		// The request's own execution-only flag selects how the ratio is computed, unlike
		// TgaSummary, which always passes false.
		return TgaAggregationUtils.calculateRatio(request.isExecutionOnly(), assessedData);
	}
}
