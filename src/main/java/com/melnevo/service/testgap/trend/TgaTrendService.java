/*
 * Serves the test gap trend of a project over GET and POST, and both endpoints hand their inputs
 * to one shared private method. That method checks cross-annotation permissions for the requested
 * coverage sources, runs a fresh TgaTrendComputer on the request, and turns each computed entry
 * into a MetricTrendEntry. The two endpoints differ only in how coverage sources arrive: as query
 * parameters for GET and as form parameters for POST. Only the GET endpoint is marked cacheable,
 * with a five-second maximum age and an ETag built from analysis state and the request.
 */
package com.melnevo.service.testgap.trend;

import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;
import com.melnevo.index.testgap.trend.TgaTrendComputer;
import com.melnevo.service.testgap.CrossAnnotationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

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
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;

@Path("api/projects/{project}/test-gaps/trend")
public class TgaTrendService extends CrossAnnotationServiceBase {

	/**
	 * Computes the test gap trend.
	 */
	@GET
	@Cache(maxAge = 5, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get test gap trend", description = "Calculates test gap trends. Does not support issue requests.", responses = {
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base.") }, tags = "Test Gap Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricTrendEntry> getTgaTrend(@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
			@BeanParam TgaRequestQueryOptions tgaRequestParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters) throws StorageException {
		// Coverage sources come from the query string here, and the shared method accepts them
		// through their common base type.
		return processTgaTrendRequest(timeIntervalParameters, tgaRequestParameters, coverageSourceParameters);
	}

	/**
	 * Computes the test gap trend.
	 */
	@POST
	@Operation(summary = "Get test gap trend", description = "Calculates test gap trends. Does not support issue requests.", responses = {
			@ApiResponse(responseCode = "400", description = "Attempt to use timespan to retrieve execution treemap of a single test run. Baseline timestamp and end timestamp have to be equal."),
			@ApiResponse(responseCode = "404", description = "Found no commits to be merged."),
			@ApiResponse(responseCode = "400", description = "Could not determine common merge base.") }, tags = "Test Gap Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricTrendEntry> postTgaTrend(@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
											   @BeanParam TgaRequestQueryOptions tgaRequestParameters,
											   @BeanParam CoverageSourceFormParameters coverageSourceParameters) throws StorageException {
		// Same computation as the GET endpoint, but coverage sources are read from form fields, so
		// large source selections need not fit into a URL; responses here carry no cache
		// annotation.
		return processTgaTrendRequest(timeIntervalParameters, tgaRequestParameters, coverageSourceParameters);
	}

	/**
	 * Takes the coverage-source base type, so query and form parameter objects are handled by one
	 * code path.
	 */
	private List<MetricTrendEntry> processTgaTrendRequest(TimeIntervalBasedServiceQueryOptions timeIntervalParameters,
														  TgaRequestQueryOptions tgaRequestParameters,
														   CoverageSourceParameterBase coverageSourceParameters) throws StorageException {
		// Runs before any trend data is computed, so a caller lacking access to an annotated
		// coverage source gets no partial result.
		checkCrossAnnotationPermissions(coverageSourceParameters);
		// A new computer is created for each request from the service's project info, so no trend
		// state is kept between calls.
		List<TgaTrendComputer.TgaTrendEntry> tgaTrendEntries = new TgaTrendComputer(serviceInfo).processTgaTrendRequest(
				timeIntervalParameters, tgaRequestParameters, coverageSourceParameters);
		// Each entry keeps its timestamp, and its counts become an Object array in the iteration
		// order of the counts map, so value positions in the response follow that map's ordering.
		return CollectionUtils.map(tgaTrendEntries, tgaTrendEntry -> new MetricTrendEntry(tgaTrendEntry.timestamp(), tgaTrendEntry.counts().values().toArray(Object[]::new)));
	}

}
