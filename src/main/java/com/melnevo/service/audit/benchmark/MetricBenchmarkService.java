/*
 * Serves the metric benchmark as JSON. The one GET handler, gated on audit perspective access,
 * builds a MetricBenchmarkComputation from the shared service info and the caller's project
 * permission lookup, then returns its results unchanged.
 */
package com.melnevo.service.audit.benchmark;

import com.melnevo.service.audit.benchmark.ProjectBenchmarkDownloadService.BenchmarkResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;

/** Calculates the audit metric benchmark results and returns them as JSON. */
@Path("api/audit/metric-benchmark")
public class MetricBenchmarkService extends ApiBase {

	/**
	 * The signature takes anonymized ids before non-anonymized ones, but the call below passes the
	 * "projects" list first, so those entries lead the result under their real names.
	 */
	@GET
	@Operation(summary = "Get benchmark results", description = "Returns (partly anonymized) benchmark results for a specific metric.")
	@RequiresComplexPermission(EComplexPermission.MAY_ACCESS_AUDIT_PERSPECTIVE)
	public List<BenchmarkResult> getMetricBenchmarkService(
			@Parameter(description = "The metric used for the benchmark.", required = true) @QueryParam("metric-name") String metricName,
			@Parameter(description = "The anonymized project ids considered for the benchmark.") @QueryParam("anonymized-projects") List<PublicProjectId> anonymizedProjectIds,
			@Parameter(description = "The non-anonymized project ids considered for the benchmark.") @QueryParam("projects") List<PublicProjectId> nonAnonymizedProjectIds)
			throws StorageException {
		// A new computation is built per request, so its permission lookup belongs to the current
		// caller.
		MetricBenchmarkComputation computationLogic = new MetricBenchmarkComputation(this.serviceInfo,
				this.getPermissions().getProjectPermissionLookup());
		// Projects without VIEW permission or without the metric are skipped rather than causing
		// an error.
		return computationLogic.getBenchmarkResults(metricName, nonAnonymizedProjectIds, anonymizedProjectIds);
	}

}
