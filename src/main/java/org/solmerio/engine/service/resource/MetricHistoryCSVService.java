/*
 * Builds a CSV download of metric history in one of two layouts, chosen by how many metric indexes
 * are requested. With several indexes, one history of the given path is read, and each row holds a
 * timestamp followed by the selected metric values. With one index, the given path (prefixed with
 * the primary project id) and any additional project-prefixed paths each get a column. Their
 * histories are merged on the union of their timestamps, and a path with no entry at a timestamp
 * repeats its last known value. Neither layout writes a header row.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Service that retrieves the history of a metric in CSV format.
 */
@Path("api/projects/{project}/metrics/history/csv")
public class MetricHistoryCSVService extends ApiBase {

	/** Separator character used in CSV format. */
	private static final char SEPARATOR_CHARACTER = ',';

	/**
	 * Returns the metric history for the metrics at {@code metricIndexes} and the provided parameters of
	 * {@code parameters} in CSV format.
	 */
	@GET
	@Operation(summary = "Download metric history", description = "Downloads metric history as CSV", tags = {
			"Metrics" }, responses = {
					@ApiResponse(responseCode = "400", description = "Additional paths are only supported for a single metric.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Response downloadMetricHistory(
			@Parameter(description = "Uniform path to retrieve the metric history for.", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam MetricHistoryServiceQueryOptions parameters,
			@Parameter(description = "The index(es) of the metric in the schema for which to retrieve the history", required = true) @QueryParam("metric-indexes") List<Integer> metricIndexes,
			@Parameter(description = "Additional uniform paths for which to retrieve the metric history. This parameter is only supported for single metric mode, i.e. if this parameter is used, the number of metric indexes must be 1.") @QueryParam("additional-path") List<String> additionalPaths)
			throws StorageException {

		// Additional paths only fit the one-metric layout, because each path becomes a column;
		// combining them with several metrics is rejected with a 400.
		if (additionalPaths != null && !additionalPaths.isEmpty() && metricIndexes.size() > 1) {
			throw new BadRequestException("Additional paths are only supported for a single metric");
		}

		StringBuilder result = new StringBuilder();
		// A single index always takes the multi-path branch, even without additional paths, which
		// then yields one value column for the requested path.
		if (metricIndexes.size() > 1) {
			appendSinglePathMetricHistory(parameters, uniformPath, metricIndexes, result);
		} else {
			List<String> projectAndUniformPaths = new ArrayList<>();
			// The project through which the service is accessed
			projectAndUniformPaths.add(serviceInfo.getPrimaryPublicId() + "/" + uniformPath);
			// Additional paths must carry their own project prefix, because getMetricHistories
			// splits every entry into a project and a path.
			projectAndUniformPaths.addAll(additionalPaths);
			appendMultiPathMetricHistory(parameters, projectAndUniformPaths, metricIndexes.get(0), result);
		}

		return ResponseUtils.getFileDownloadResponse(result.toString(), MoreMediaTypes.TEXT_CSV_TYPE, "metric-history");
	}

	/**
	 * Appends the metric history of multiple paths of the same metric to result.
	 */
	private void appendMultiPathMetricHistory(MetricHistoryServiceQueryOptions parameters,
			List<String> projectAndUniformPaths, int metricIndex, StringBuilder result)
			throws BadRequestException, StorageException {
		Set<Long> allTimestamps = new HashSet<>();
		List<Map<Long, MetricTrendEntry>> metricHistories = getMetricHistories(parameters, projectAndUniformPaths,
				allTimestamps);

		// Holds the last value written for each path column, starting as null, so that gaps can be
		// filled forward.
		List<Object> lastValues = new ArrayList<>(Collections.nCopies(projectAndUniformPaths.size(), null));

		for (Long timestamp : CollectionUtils.sort(allTimestamps)) {
			result.append(timestamp);
			result.append(SEPARATOR_CHARACTER);
			for (int i = 0; i < projectAndUniformPaths.size(); i++) {
				if (i != 0) {
					result.append(SEPARATOR_CHARACTER);
				}
				// A missing entry leaves the cell empty until the path has had a value, and after
				// that repeats it. For example, if path A has value 3 at timestamp 1 and path B
				// has value 7 at timestamp 2, the rows are 1,3, and 2,3,7.
				MetricTrendEntry entry = metricHistories.get(i).get(timestamp);
				if (entry != null) {
					Object value = entry.getValue()[metricIndex];
					lastValues.set(i, value);
					result.append(value);
				} else if (lastValues.get(i) != null) {
					result.append(lastValues.get(i));
				}
			}
			result.append(StringUtils.LINE_SEPARATOR);
		}
	}

	/**
	 * Returns for all passed <code>projectAndUniformPaths</code> their metric histories as a map of their timestamp ->
	 * metric entry. All encountered timestamps are added to <code>allTimestamps</code>.
	 */
	private List<Map<Long, MetricTrendEntry>> getMetricHistories(MetricHistoryServiceQueryOptions parameters,
			List<String> projectAndUniformPaths, Set<Long> allTimestamps) throws StorageException, BadRequestException {
		List<Map<Long, MetricTrendEntry>> metricHistories = new ArrayList<>();
		for (String projectAndUniformPath : projectAndUniformPaths) {
			Map<Long, MetricTrendEntry> metricHistoryAsMap = new HashMap<>();
			// Each path is split into a project and a uniform path, so the history is read from
			// that project's storage rather than from the one the service was accessed through.
			List<MetricTrendEntry> metricHistory = MetricHistoryService.getMetricHistory(parameters,
					UniformPathCompatibilityUtil.convert(UniformPathUtils.stripProject(projectAndUniformPath)),
					getProjectStorageSystem(new PublicProjectId(UniformPathUtils.extractProject(projectAndUniformPath))),
					getGlobalStorageSystem(), getUser());
			for (MetricTrendEntry entry : metricHistory) {
				// A later entry with the same timestamp replaces an earlier one in the map, while
				// allTimestamps, which is shared with the caller, collects the union over all
				// paths.
				metricHistoryAsMap.put(entry.getTimestamp(), entry);
				allTimestamps.add(entry.getTimestamp());
			}
			// The list keeps the order of projectAndUniformPaths, which the caller relies on to
			// match column i to path i.
			metricHistories.add(metricHistoryAsMap);
		}
		return metricHistories;
	}

	/**
	 * Appends the metric history of multiple metrics of the same path to result.
	 */
	private void appendSinglePathMetricHistory(MetricHistoryServiceQueryOptions parameters, UniformPath uniformPath,
			List<Integer> metricIndexes, StringBuilder result) throws StorageException, BadRequestException {
		List<MetricTrendEntry> metricHistory = MetricHistoryService.getMetricHistory(parameters, uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// Rows follow the order of the returned history and columns follow metricIndexes; nothing
		// is carried forward here, because every value in a row comes from the same entry.
		for (MetricTrendEntry entry : metricHistory) {
			result.append(entry.getTimestamp());
			result.append(SEPARATOR_CHARACTER);
			for (int i = 0; i < metricIndexes.size(); i++) {
				if (i != 0) {
					result.append(SEPARATOR_CHARACTER);
				}
				result.append(entry.getValue()[metricIndexes.get(i)]);
			}
			result.append(StringUtils.LINE_SEPARATOR);
		}
	}

}
