/*
 * Returns the performance metrics entries recorded since a point in time, given as a number of
 * seconds back from now. The entries are read from the global PerformanceMetricsIndex.
 */
package com.melnevo.service.system.performance;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.run.performance.PerformanceMetricsEntry;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * Service for getting trend data of performance metrics.
 */
@Path("api/performance-metrics-trend")
public class PerformanceMetricsTrendService extends ApiBase {

	/** Provides a trend of performance metrics of last days. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Get system performance metrics", description = "Provides a trend of performance metrics of previous days.", tags = "System", responses = @ApiResponse(responseCode = "400", description = "max-seconds value is greater than the current epoch seconds."))
	public List<PerformanceMetricsEntry> getPerformanceMetricsTrend(
			@Parameter(description = "The count of seconds of trend data to include.", required = true) @QueryParam("max-seconds") int maxSeconds)
			throws StorageException {
		// Multiplying by the long 1000L makes the product a long, so large second counts cannot
		// overflow int. For example, 86400 yields a start 86,400,000 ms before now.
		long startTime = System.currentTimeMillis() - maxSeconds * 1000L;
		// A start at or before the epoch means max-seconds reached past the current epoch seconds,
		// as happens when milliseconds are passed by mistake. The request then fails with status
		// 400.
		if (startTime <= 0) {
			throw new BadRequestException("Requested too many seconds! Did you accidentally provide milliseconds?");
		}
		// The trend is read from a global index rather than a per-project one, so the result is
		// not filtered by project visibility.
		PerformanceMetricsIndex performanceMetricsIndex = openGlobalIndex(PerformanceMetricsIndex.class);
		return performanceMetricsIndex.getMetricsTrend(startTime);
	}

}
