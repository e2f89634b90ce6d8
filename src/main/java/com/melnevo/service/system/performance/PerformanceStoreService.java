/*
 * Builds a semicolon-separated CSV of store operation statistics from every project's performance
 * index and returns it as a file download. Rows come from three nested loops: each project index,
 * each aggregate that has storage statistics, and each store in that aggregate. A row holds
 * project, state, trigger, execution count and store name, then five totals summed over all
 * operations, then five values for every EStoreOperation. Header and rows line up only because
 * both walk HEADING_TYPES_PER_OPERATION, STATISTIC_RETRIEVERS_MAPPINGS and
 * EStoreOperation.values() in the same order.
 */
package com.melnevo.service.system.performance;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.ToLongFunction;

import org.solmerio.engine.index.run.performance.PerformanceAggregateEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.profiler.DetailedStorageProfiler.EStoreOperation;
import org.solmerio.engine.persistence.store.profiler.StoreOperationStatistics;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Service to download store performance details CSV.
 */
@Path("api/debug/performance/store-details.csv")
public class PerformanceStoreService extends PerformanceDataDownloadServiceBase {

	/**
	 * Column names for the five statistics. Their order must match STATISTIC_RETRIEVERS_MAPPINGS,
	 * and their count sets how many zeros pad a missing operation.
	 */
	private static final String[] HEADING_TYPES_PER_OPERATION = { "Operations", "Time Ms", "Keys", "Key Bytes", "Value Bytes" };

	/**
	 * Value extractors, in the same order as the heading names. Adding a statistic means adding
	 * both a heading and an extractor at the same position.
	 */
	private static final List<ToLongFunction<? super StoreOperationStatistics>> STATISTIC_RETRIEVERS_MAPPINGS = Arrays.asList(
			StoreOperationStatistics::getNumberOfOperations,
			StoreOperationStatistics::getOperationDurationMs,
			StoreOperationStatistics::getKeysInOperation,
			StoreOperationStatistics::getKeyBytesRead,
			StoreOperationStatistics::getValueBytesRead
	);

	/** Returns a CSV containing all performance indices. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Get aggregated store performance metrics", description = "Allows downloading the store performance aggregate data as CSV.", tags = "Debugging")
	public Response getStorePerformanceDetails() throws StorageException {
		// The whole CSV is built in memory before the download response is created.
		return ResponseUtils.getFileDownloadResponse(createCsvContent(openPerformanceIndexes()), MoreMediaTypes.TEXT_CSV_TYPE,
				"performance-store-details.csv");
	}

	private static String createCsvContent(PairList<PublicProjectId, PerformanceIndexBase> performanceIndexes) throws StorageException {
		StringBuilder builder = new StringBuilder();
		addCsvHeader(builder);

		// Walks the pair list by index, because both the project ID (first) and its index (second)
		// are needed for each row.
		for (int i = 0; i < performanceIndexes.size(); i++) {
			for (PerformanceAggregateEntry aggregate : performanceIndexes.getSecond(i).getAllAggregates()) {
				Map<String, Map<EStoreOperation, StoreOperationStatistics>> storageOperationStatistics = aggregate
						.getStorageOperationStatistics();
				// Aggregates without storage statistics produce no rows at all.
				if (storageOperationStatistics == null) {
					continue;
				}
				for (Entry<String, Map<EStoreOperation, StoreOperationStatistics>> statisticEntry : storageOperationStatistics
						.entrySet()) {
					builder.append(performanceIndexes.getFirst(i)).append(";");
					builder.append(aggregate.getState()).append(";");
					builder.append(aggregate.getTrigger()).append(";");
					builder.append(aggregate.getExecutionCount()).append(";");
					builder.append(statisticEntry.getKey()).append(";");
					Map<EStoreOperation, StoreOperationStatistics> statsByOperation = statisticEntry.getValue();
					// Per-operation columns are built in a separate builder so the totals can be
					// appended to the row ahead of them.
					StringBuilder statisticsPerOperation = addStatisticsPerOperation(statsByOperation);
					addSummaries(builder, statsByOperation);
					builder.append(statisticsPerOperation);
					builder.append("\n");
				}
			}
		}

		return builder.toString();
	}

	private static void addSummaries(StringBuilder builder,
			Map<EStoreOperation, StoreOperationStatistics> statsByOperation) {
		for (ToLongFunction<? super StoreOperationStatistics> mapper : STATISTIC_RETRIEVERS_MAPPINGS) {
			builder.append(getSum(statsByOperation, mapper)).append(";");
		}
	}

	private static StringBuilder addStatisticsPerOperation(Map<EStoreOperation, StoreOperationStatistics> statsByOperation) {
		StringBuilder subBuilder = new StringBuilder();
		// Enum order matches the header. A missing operation is filled with zeros, so every row
		// has the same column count as the header.
		for (EStoreOperation operation : EStoreOperation.values()) {
			StoreOperationStatistics stats = statsByOperation.get(operation);
			if (stats != null) {
				for (ToLongFunction<? super StoreOperationStatistics> mapper : STATISTIC_RETRIEVERS_MAPPINGS) {
					subBuilder.append(mapper.applyAsLong(stats)).append(";");
				}
			} else {
				// Add 0;0;0;0;0; for a missing operation
				for (int h = 0; h < HEADING_TYPES_PER_OPERATION.length; h++) {
					subBuilder.append("0").append(";");
				}
			}
		}
		return subBuilder;
	}

	private static void addCsvHeader(StringBuilder builder) {
		// Every field, including the last one, ends with a semicolon, so header and data rows both
		// carry a trailing separator.
		builder.append("Project;State;Trigger;Trigger Executions;Store;");
		for (String heading : HEADING_TYPES_PER_OPERATION) {
			builder.append("Total ").append(heading).append(";");
		}
		for (EStoreOperation operation : EStoreOperation.values()) {
			for (String heading : HEADING_TYPES_PER_OPERATION) {
				builder.append(heading).append(" (").append(operation).append(");");
			}
		}
		builder.append("\n");
	}

	private static long getSum(Map<EStoreOperation, StoreOperationStatistics> statsByOperation,
			ToLongFunction<? super StoreOperationStatistics> mapper) {
		// Sums one statistic over the operations present. For example, operation counts of 3 and 4
		// give 7, and an empty map gives 0.
		return statsByOperation.values().stream().mapToLong(mapper).sum();
	}
}
