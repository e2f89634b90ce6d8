/*
 * A REST endpoint that, for a path in a project, returns the metric rows of the elements under it,
 * each cut down to the requested metric columns in the requested order. A retrieval strategy
 * chosen by the path supplies both the schema and the entries. The schema locates the value-count
 * column, and if that column is missing the result is empty. Entries read at the requested commit
 * are then filtered to single leaf elements and to spec item, issue or test query paths, and
 * copied column by column into new entries.
 */
package com.melnevo.service.metrics.scatterplot;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/** Service to get the metrics scatter plot. */
@Path("api/projects/{project}/metrics-scatter-plot")
public class MetricsScatterPlotService extends ApiBase {

	private static final String METRIC_INDICES_PARAMETER = "metric-indices";
	private static final String METRIC_INDICES_DESCRIPTION = "The indices of the metrics used for the scatter plot.";

	private static final String UNIFORM_PATH_PARAMETER = "uniform-path";
	private static final String UNIFORM_PATH_DESCRIPTION = "For all files in the uniform path the metric are retrieved";

	/**
	 * Returns a list metric directory entries with only the selected metrics indices.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get metric scatter plot", description = "Retrieves a list of metrics for all files in the given path.", tags = {
			"Metrics" })
	public List<MetricDirectoryEntry> getScatterPlotMetrics(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = METRIC_INDICES_DESCRIPTION) @QueryParam(METRIC_INDICES_PARAMETER) List<Integer> metricIndices,
			@Parameter(description = UNIFORM_PATH_DESCRIPTION) @DefaultValue("") @QueryParam(UNIFORM_PATH_PARAMETER) UniformPath uniformPath)
			throws StorageException {

		// The one strategy serves both lookups below. The schema comes from the unbranched head,
		// not from the requested commit, and the value-count position found in it is used on the
		// entries of that commit.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		MetricDirectorySchema schema = metricRetrievalStrategy
				.getMetricDirectorySchema(HistoryAccessOption.readHeadUnbranched());
		int valueCountMetricIndex = getValueCountMetricIndex(schema);
		// A value of -1 means that none of the first-metric names appears in the schema, so no
		// entry could pass the filter.
		if (valueCountMetricIndex == -1) {
			return Collections.emptyList();
		}

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		List<MetricDirectoryEntry> entries = metricRetrievalStrategy.getMetricDirectoryEntries(
				List.of(uniformPath.toString()), historyAccessOption);
		List<MetricDirectoryEntry> resultEntries = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			if (!isEntryCompatible(valueCountMetricIndex, entry)) {
				continue;
			}
			// The new entry has one slot per requested index, and slot i gets the value at
			// metricIndices.get(i). For example, indices [3, 0] put column 3 in slot 0 and column
			// 0 in slot 1. A repeated index copies the same column twice, and an absent value
			// becomes null through getValueOrDefault.
			MetricDirectoryEntry metricDirectoryEntry = new MetricDirectoryEntry(entry.getUniformPath(),
					metricIndices.size());
			int index = 0;
			for (int metricIndex : metricIndices) {
				metricDirectoryEntry.setValue(index, entry.getValueOrDefault(metricIndex, null));
				index++;
			}
			resultEntries.add(metricDirectoryEntry);
		}

		return resultEntries;
	}

	/**
	 * Checks whether the entry represents a single element (a leaf with a value count of exactly one) or a spec item,
	 * issue or test query path.
	 */
	private static boolean isEntryCompatible(int valueCountMetricIndex, MetricDirectoryEntry entry) {
		// The cast below needs this value to be a Double when it is present.
		Object numberOfValues = entry.getValueWithoutNullAssert(valueCountMetricIndex);
		// entries without a value count are never included
		if (numberOfValues == null) {
			return false;
		}

		var entryUniformPath = UniformPathCompatibilityUtil.convert(entry.getUniformPath());

		// Because && binds tighter than ||, spec item, issue and test query paths pass whatever
		// their count or children. Any other path needs a count of exactly 1 and no children. A
		// directory with count 12 is dropped, and a file with count 1 is kept.
		return (double) numberOfValues == 1 && !entry.hasChildren()
				|| entryUniformPath.isSpecItemPath()
				|| entryUniformPath.isIssuePath()
				|| entryUniformPath.isTestQueryPath();
	}

	/**
	 * Returns the position of the first name in FIRST_METRIC_NAMES that the schema contains. Later
	 * names are looked up only while the result is still -1. For names [A, B] with A absent and B
	 * at position 0, the result is 0.
	 */
	private static int getValueCountMetricIndex(MetricDirectorySchema schema) {
		int valueCountMetricIndex = -1;
		for (String firstMetricName : MetricNames.FIRST_METRIC_NAMES) {
			if (valueCountMetricIndex == -1) {
				valueCountMetricIndex = schema.getValuePosition(firstMetricName);
			}
		}
		return valueCountMetricIndex;
	}

}
