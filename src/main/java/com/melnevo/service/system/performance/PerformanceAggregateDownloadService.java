/*
 * Writes one semicolon-separated CSV row per trigger aggregate of each performance index and
 * serves the result as a file download. When called through the endpoint, the indexes include the
 * maintenance project. Each measured quantity becomes four columns (sum, average, minimum,
 * maximum) scaled into seconds or MiB by a divider, followed by one such group per recorded
 * section. The header writers and the row writers must keep the same column order.
 */
package com.melnevo.service.system.performance;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Map;

import org.solmerio.engine.index.run.performance.PerformanceAggregateEntry;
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
 * Service for downloading aggregated trigger performance data.
 */
@Path("api/debug/performance/trigger/aggregate.csv")
public class PerformanceAggregateDownloadService extends PerformanceDataDownloadServiceBase {

	/** Allows downloading the performance aggregate data report as CSV. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get aggregated trigger performance metrics", description = "Allows downloading the performance aggregate data report as CSV.", tags = "Debugging")
	public Response getTriggerPerformanceMetrics() throws StorageException {
		return ResponseUtils.getFileDownloadResponse(createCsvContent(openPerformanceIndexes()),
				MoreMediaTypes.TEXT_CSV_TYPE, "performance-trigger-aggregate.csv");
	}

	/** Creates the CSV content for the given performance aggregates. */
	public static String createCsvContent(PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes)
			throws StorageException {
		// Because the project/index pairs arrive as a parameter, this static builder can also
		// format indexes obtained from any IndexLayer through the static openPerformanceIndexes,
		// not only those of the current request.
		StringBuilder builder = new StringBuilder();
		builder.append("Project").append(SEPARATOR);
		builder.append("State").append(SEPARATOR);
		builder.append("Trigger").append(SEPARATOR);
		builder.append("Count").append(SEPARATOR);

		appendLongRangeHeader(builder, "Duration (sec)");
		appendLongRangeHeader(builder, "Storage Calls");
		appendLongRangeHeader(builder, "Storage Time (sec)");
		appendLongRangeHeader(builder, "Memory (MB)");
		// The header names one section group, while each row appends a name and four values for
		// every section it recorded. A row with three sections therefore carries three such groups
		// after the fixed columns.
		builder.append("Section Name").append(SEPARATOR);
		appendLongRangeHeader(builder, "Section Time (sec)");

		builder.append("\n");
		for (int i = 0; i < performanceIndexes.size(); i++) {
			for (PerformanceAggregateEntry aggregate : performanceIndexes.getSecond(i).getAllAggregates()) {
				builder.append(performanceIndexes.getFirst(i)).append(SEPARATOR);
				builder.append(aggregate.getState()).append(SEPARATOR);
				builder.append(aggregate.getTrigger()).append(SEPARATOR);
				// The same execution count is passed to every range, so all averages in a row
				// share one denominator.
				long count = aggregate.getExecutionCount();
				builder.append(count).append(SEPARATOR);
				// Durations are stored in milliseconds, so a divider of 1000 turns them into
				// seconds.
				appendLongRange(builder, aggregate.getDurationMillis(), count, 1000d);
				appendLongRange(builder, aggregate.getStorageCalls(), count, 1d);
				appendLongRange(builder, aggregate.getStorageTimeMillis(), count, 1000d);
				// The divider is the byte count of one MiB (1,048,576), so memory prints in MiB.
				appendLongRange(builder, aggregate.getMaxMemoryBytes(), count,
						(int) ByteUnit.MEBIBYTES.toBytes(1));

				for (Map.Entry<String, PerformanceAggregateEntry.LongRange> entry : aggregate.getSectionTimeMillis()
						.entrySet()) {
					builder.append(entry.getKey()).append(SEPARATOR);
					appendLongRange(builder, entry.getValue(), count, 1000d);
				}
				builder.append("\n");
			}
		}
		return builder.toString();
	}

	/**
	 * Emits the four header columns in the same order in which appendLongRange writes its values.
	 */
	private static void appendLongRangeHeader(StringBuilder builder, String name) {
		builder.append("Sum: " + name).append(SEPARATOR);
		builder.append("Avg: " + name).append(SEPARATOR);
		builder.append("Min: " + name).append(SEPARATOR);
		builder.append("Max: " + name).append(SEPARATOR);
	}

	private static void appendLongRange(StringBuilder builder, PerformanceAggregateEntry.LongRange range, long count,
			double divider) {
		// Sum, minimum and maximum are only divided by the divider; the average also divides by
		// count. For example, a sum of 6000 with count 3 and divider 1000 prints 6.0 for the sum
		// and 2.0 for the average.
		builder.append(range.getSum() / divider).append(SEPARATOR);
		// A zero count prints "-" for the average. Floating-point division by zero would otherwise
		// print NaN or Infinity.
		if (count == 0) {
			builder.append("-").append(SEPARATOR);
		} else {
			builder.append(range.getSum() / (double) count / divider).append(SEPARATOR);
		}
		builder.append(range.getMin() / divider).append(SEPARATOR);
		builder.append(range.getMax() / divider).append(SEPARATOR);
	}
}
