/*
 * Runs the requested health checks against the index layer and returns a plain-text report. Each
 * check's status and message go on one line, and a summary line naming the worst status seen, with
 * its ordinal as a return code, is placed first. The code treats a higher ordinal of
 * EHealthCheckStatus as more severe, both when finding the worst status and when filtering for
 * critical-only output.
 */
package com.melnevo.service.system.health;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.system_info.EHealthCheckStatus;
import org.solmerio.engine.index.system_info.ESystemHealthCheck;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.lib.commons.collections.Pair;

/** Performs monitoring. */
@Path("api/health-check")
public class SystemHealthCheckService extends ApiBase {

	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_5_0)
	@RequiresNoLogin(description = "No login required to perform monitoring.")
	@Operation(summary = "Get system health status", description = "Retrieves a log of system health status information.", tags = "Monitoring", responses = @ApiResponse(responseCode = "400", description = "Unknown system health check(s) requested."))
	public String getHealthStatus(
			@Parameter(description = "List of system health checks to perform") @QueryParam("check") List<String> checkParameters,

			@Parameter(description = "Determines if only critical health check entries should be returned") @QueryParam("critical-only") boolean criticalOnly)
			throws StorageException {
		StringBuilder resultBuilder = new StringBuilder();
		// Turns the "check" query values into check constants; which checks are chosen when the
		// list is empty is left to SystemHealthUtils.
		List<ESystemHealthCheck> checks = SystemHealthUtils.determineChecksOrMetrics(checkParameters, ESystemHealthCheck.class);
		// Starts at OK, so an empty selection, or one whose entries are all filtered out, reports
		// OK with its ordinal.
		EHealthCheckStatus worst = EHealthCheckStatus.OK;
		for (ESystemHealthCheck check : checks) {
			Pair<EHealthCheckStatus, String> result = check.performCheck(serviceInfo.getIndexLayer());
			EHealthCheckStatus status = result.getFirst();
			// Statuses below CRITICAL are skipped before the worst status is updated, so in
			// critical-only mode they do not affect the summary.
			if (criticalOnly && status.ordinal() < EHealthCheckStatus.CRITICAL.ordinal()) {
				continue;
			}

			resultBuilder
					.append(check.getReadableName())
					.append(" ")
					.append(status.getReadableName())
					.append(": ")
					.append(result.getSecond())
					.append("\n");
			if (status.ordinal() > worst.ordinal()) {
				worst = status;
			}
		}
		// The summary is built after the loop but placed before the detail lines. Example: with
		// check results OK and CRITICAL, the summary names CRITICAL and gives CRITICAL's ordinal
		// as the RC.
		String summary = "Status summary: " + worst + " (RC: " + worst.ordinal() + ")\n";
		return summary + resultBuilder.toString();
	}
}
