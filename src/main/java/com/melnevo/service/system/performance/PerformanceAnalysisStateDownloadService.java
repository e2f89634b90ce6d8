/*
 * Exports, as a semicolon-separated CSV download, the time each project's analysis entered each
 * state. The data comes from the state-to-timestamp map of every performance index the base class
 * opens. Each row carries the project, the state, the raw timestamp and the same value formatted
 * for display.
 */
package com.melnevo.service.system.performance;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Service for downloading timing for analysis state changes as CSV.
 */
@Path("api/debug/performance/state-changes.csv")
public class PerformanceAnalysisStateDownloadService extends PerformanceDataDownloadServiceBase {

	/** Allows downloading timing of analysis state changes as CSV. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get timings of analysis state changes", description = "Allows downloading timing of analysis state changes as CSV.", tags = "Debugging")
	public Response getAnalysisStateChangeTiming() throws StorageException {
		return ResponseUtils.getFileDownloadResponse(createCsvContent(), MoreMediaTypes.TEXT_CSV_TYPE,
				"performance-state-changes.csv");
	}

	private String createCsvContent() throws StorageException {
		// The inherited lookup adds the maintenance project first and skips projects that are
		// being deleted or reanalyzed.
		PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes = openPerformanceIndexes();
		StringBuilder builder = new StringBuilder();
		builder.append("Project").append(SEPARATOR);
		builder.append("State").append(SEPARATOR);
		builder.append("Timestamp").append(SEPARATOR);
		builder.append("Readable Time").append("\n");

		// A project with no recorded state changes contributes no rows.
		for (int i = 0; i < performanceIndexes.size(); i++) {
			// Within a project, row order follows the iteration order of the map returned by
			// getStateChangeTimestamps.
			for (Map.Entry<EAnalysisState, Long> entry : performanceIndexes.getSecond(i).getStateChangeTimestamps()
					.entrySet()) {
				builder.append(performanceIndexes.getFirst(i)).append(SEPARATOR);
				builder.append(entry.getKey()).append(SEPARATOR);
				builder.append(entry.getValue()).append(SEPARATOR);
				// The raw value is repeated in UI-formatted form, so the file stays readable while
				// still keeping the sortable number.
				builder.append(DateTimeUtils.getUiFormattedDateString(entry.getValue())).append(SEPARATOR);
				builder.append("\n");
			}
		}

		return builder.toString();
	}
}
