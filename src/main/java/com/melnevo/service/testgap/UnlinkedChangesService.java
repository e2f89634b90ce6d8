/*
 * Answers whether any changed method was last changed at or after the baseline. The GET endpoint
 * (coverage sources from query parameters) and the POST endpoint (from form parameters) share one
 * private method. That method checks cross-annotation permissions, builds a TgaNoIssueRequest with
 * the service info, removes UNCHANGED methods from the assessed data, and scans the rest for a
 * last-change timestamp at or after the request's baseline.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaNoIssueRequest;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/unlinked-changes")
public class UnlinkedChangesService extends CrossAnnotationServiceBase {

	/**
	 * Returns whether unlinked changes exist for the given project and parameters
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Checks if unlinked changes exist", description = "Checks if methods have unlinked changes since a given baseline.", tags = {"Test Gap Analysis", "Issues"})
	@Cache(maxAge = 1, eTagContributors = {AnalysisStateContributor.class, RequestContributor.class})
	public boolean getHasUnlinkedChangesExist(
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters
	) throws StorageException {
		// The GET result is cached with an ETag built from the analysis state and the request.
		return processRequest(timeIntervalParameters, coverageSourceParameters);
	}

	/**
	 * Returns whether unlinked changes exist for the given project and parameters. This behaves
	 * exactly like the GET request except it supports to work around too long URLs.
	 * GET should be preferred if possible, as the GET request is cachable.
	 */
	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Checks if unlinked changes exist", description = "Checks if methods have unlinked changes since a given baseline. Is equivalent to the GET endpoint, but allows to work around too long URLs. However GET should be preferred as the GET request is cachable.", tags = {"Test Gap Analysis", "Issues"})
	public boolean postHasUnlinkedChangesExist(
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam CoverageSourceFormParameters coverageSourceParameters
	) throws StorageException {
		// Uses the same logic as GET, reading coverage sources from form parameters.
		return processRequest(timeIntervalParameters, coverageSourceParameters);
	}

	/**
	 * Returns whether any changed method was last changed at or after the baseline
	 */
	private boolean processRequest(
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			CoverageSourceParameterBase coverageSourceParameters
	) throws StorageException {
		// Runs before the request is created, so no data is fetched if the check fails.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// The request is built from the resolved time interval, so its baseline timestamp is the
		// one compared below.
		TgaNoIssueRequest noIssueRequest = TgaNoIssueRequest.createRequest(
				coverageSourceParameters,
				timeIntervalParameters,
				serviceInfo
		);

		// Keeps methods in every state except UNCHANGED.
		List<AssessedTgaData.AssessedMethodData> changedMethods = CollectionUtils.filter(noIssueRequest.fetchAndAssessData().getMethods(), method -> method.getAssessment().testGapState != ETestGapState.UNCHANGED);
		for (AssessedTgaData.AssessedMethodData method : changedMethods) {
			// The comparison is inclusive: with a baseline of 1000, a method last changed at 1000
			// yields true. The scan stops at the first match.
			if (method.getLastChangeTimestamp() >= noIssueRequest.getBaselineTimestamp()) {
				return true;
			}
		}
		// Also returned when no changed methods remain after filtering.
		return false;
	}
}
