/*
 * Sums one metric over the leaf files below a uniform path and splits the total into one bucket
 * for each regular expression supplied. The request looks up the metric's value position through a
 * retrieval strategy. It then reads the metric directory entries of all architecture-free source
 * paths at the requested point in history and keeps the leaf entries as path/value pairs. Each
 * pair is added to the first pattern that finds a match in its path. Results come back in pattern
 * order, and paths that no pattern matches add nothing.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.service.issues.IssuesLastUpdatedContributor;
import com.melnevo.service.requirements_tracing.SpecItemsLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for determining the file distribution of a metric over a resource sub-tree of a project.
 */
@Path("api/projects/{project}/metrics/file-distribution")
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		SpecItemsLastUpdatedContributor.class, IssuesLastUpdatedContributor.class })
public class MetricFileDistributionService extends ApiBase {

	// Reports leaf entries that are left out of the sums because they are incomplete.
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the metric distribution for a given metric over a select hierarchy of files by providing additional
	 * regular expressions to match files.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get metric file distribution", description = "Retrieves the metric file distribution for the provided metric and regexps.", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid regular expressions provided.") }, tags = { "Metrics" })
	public List<Double> getMetricFileDistribution(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. This can "
					+ "optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to compute metric file distribution for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Metric name to compute file distribution for", required = true) @QueryParam("metric-name") String metricName,
			@Parameter(description = "Regular expressions identifying the file to compute the metric distribution for") @QueryParam("file-regexps") List<Pattern> fileRegexps)
			throws StorageException {

		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath, getProjectStorageSystem(), getGlobalStorageSystem(),
				getUser());
		// The position is looked up by name in the schema of the strategy chosen for this path,
		// and it then indexes into each entry's value array.
		int metricPosition = metricRetrievalStrategy.getMetricDirectorySchema().getValuePosition(metricName);

		// The commit parameter becomes the history access option used both to find the source
		// paths and to read their entries.
		PairList<String, Double> metricValues = getMetricValues(uniformPath, determineHistoryOption(commit),
				metricPosition);

		return aggregateMetricValues(metricValues, fileRegexps);
	}

	/**
	 * Returns a pair list with keys being uniform paths, values being the corresponding metric values at
	 * historyAccessOption. Uses all architecture-free source paths below the given uniform path.
	 */
	private PairList<String, Double> getMetricValues(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
			int metricPosition) throws StorageException {

		// The source paths are read at the same history option as the metric values, so paths and
		// values refer to the same point in time.
		List<String> allSourcePaths = new ArrayList<String>(ArchitectureMetricsUtils
				.getArchitectureFreeSourcePaths(uniformPath.toString(), getProjectStorageSystem(), historyAccessOption));

		// A strategy is built again here from the same inputs that the caller used.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath, getProjectStorageSystem(), getGlobalStorageSystem(),
				getUser());
		List<MetricDirectoryEntry> entries = metricRetrievalStrategy.getMetricDirectoryEntries(allSourcePaths,
				historyAccessOption);

		PairList<String, Double> metricValues = new PairList<>();
		for (MetricDirectoryEntry entry : entries) {
			// Entries with children are skipped so that only leaf values are summed; an incomplete
			// leaf is logged and also left out of the result.
			if (!entry.hasChildren()) {
				if (entry.isIncomplete()) {
					LOGGER.error("Encountered incomplete entry: " + entry);
				} else {
					String entryPath = entry.getUniformPath();
					// The raw value is cast to Double, so the metric at metricPosition must hold
					// Double values.
					metricValues.add(entryPath, (Double) entry.getValue(metricPosition));
				}
			}
		}

		return metricValues;
	}

	/**
	 * Aggregates the given metric values according to the provided regular expressions. The result is the list of
	 * aggregated values for each regular expression (in the order they are given).
	 */
	private static List<Double> aggregateMetricValues(PairList<String, Double> metricValues, List<Pattern> patterns) {
		// Each pattern gets one slot starting at zero, so a pattern that matches nothing still
		// yields 0.0, and an empty pattern list yields an empty result.
		Double[] aggregatedValues = new Double[patterns.size()];
		Arrays.fill(aggregatedValues, Double.valueOf(0));

		for (int i = 0; i < metricValues.size(); i++) {
			String uniformPath = metricValues.getFirst(i);

			for (int j = 0; j < patterns.size(); j++) {
				Matcher matcher = patterns.get(j).matcher(uniformPath);
				// find() matches anywhere in the path rather than the whole path, and the break
				// gives each value only to the first pattern that matches. For example, with the
				// patterns Test and \.java$, the path src/FooTest.java with value 5 adds 5 to slot
				// 0 and nothing to slot 1.
				if (matcher.find()) {
					aggregatedValues[j] += metricValues.getSecond(i);
					break;
				}
			}
		}

		// Arrays.asList gives a fixed-size list backed by the array, in the same order as the
		// patterns.
		return Arrays.asList(aggregatedValues);
	}
}
