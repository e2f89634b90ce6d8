/*
 * Exports one semicolon-separated CSV row per recorded trigger execution across all performance
 * indexes and serves it as a file download. Each row holds the worker, the start time and that
 * execution's resource figures, converted to seconds and MiB. Unlike the aggregate export, each
 * value is a single measurement rather than a sum/average/minimum/maximum group.
 */
package com.melnevo.service.system.performance;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * Service for downloading detailed trigger performance information.
 */
@Path("api/debug/performance/trigger/details.csv")
public class PerformanceDetailsDownloadService extends PerformanceDataDownloadServiceBase {

	/**
	 * Allows downloading the detailed trigger performance data as CSV. The feature
	 * toggle -Dcom.melnevo.log_performance_details=true must be enabled.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get detailed trigger performance metrics", description = "Allows downloading the detailed trigger performance data as CSV. The feature toggle -Dcom.melnevo.log_performance_details=true must be enabled.", tags = "Debugging")
	public Response getPerformanceDetails() throws StorageException {
		return ResponseUtils.getFileDownloadResponse(createCsvContent(), MoreMediaTypes.TEXT_CSV_TYPE,
				"performance-trigger-details.csv");
	}

	private String createCsvContent() throws StorageException {
		// An index with no details contributes no rows, so the file may hold only the header.
		PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes = openPerformanceIndexes();
		StringBuilder builder = new StringBuilder();
		builder.append("Project").append(SEPARATOR);
		builder.append("State").append(SEPARATOR);
		builder.append("Trigger").append(SEPARATOR);
		builder.append("Worker").append(SEPARATOR);
		builder.append("Start (timestamp)").append(SEPARATOR);
		builder.append("Duration (sec)").append(SEPARATOR);
		builder.append("Storage Calls").append(SEPARATOR);
		builder.append("Storage Time (sec)").append(SEPARATOR);
		builder.append("Memory (MB)").append(SEPARATOR);
		builder.append("Section Name").append(SEPARATOR);
		builder.append(" Section Time (sec)").append(SEPARATOR).append("\n");

		for (int i = 0; i < performanceIndexes.size(); i++) {
			for (PerformanceDetailEntry detail : performanceIndexes.getSecond(i).getAllDetails()) {
				// The project column is taken from the detail entry itself, not from the public ID
				// paired with the index.
				builder.append(detail.getProjectId()).append(SEPARATOR);
				builder.append(detail.getState()).append(SEPARATOR);
				builder.append(detail.getTrigger()).append(SEPARATOR);
				builder.append(detail.getWorker()).append(SEPARATOR);
				builder.append(detail.getStartTime()).append(SEPARATOR);
				// Millisecond values are divided by 1000 as doubles, so 2500 ms prints as 2.5
				// rather than being truncated to 2.
				builder.append(detail.getDurationMillis() / 1000d).append(SEPARATOR);
				builder.append(detail.getStorageCalls()).append(SEPARATOR);
				builder.append(detail.getStorageTimeMillis() / 1000d).append(SEPARATOR);
				// Memory is converted with ByteUnit to MiB, which matches the Memory (MB) header.
				builder.append(ByteUnit.BYTES.toMebiBytes(detail.getMaxMemoryBytes())).append(SEPARATOR);

				// Each recorded section adds a name column and a seconds column after the fixed
				// ones, so row width varies with the number of sections.
				for (Map.Entry<String, Long> entry : detail.getSectionTimeMillis().entrySet()) {
					builder.append(entry.getKey()).append(SEPARATOR);
					builder.append(entry.getValue() / 1000d).append(SEPARATOR);
				}
				builder.append("\n");
			}
		}
		return builder.toString();
	}
}
