package org.solmerio.engine.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.issues.IssuesLastUpdatedContributor;
import com.melnevo.service.requirements_tracing.SpecItemsLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service to get metric hotspots for metric values of directory structure.
 */
@Path("api/projects/{project}/metrics/hotspots")
@Cache(maxAge = 1, eTagContributors = {
		AnalysisStateContributor.class, RequestContributor.class, SpecItemsLastUpdatedContributor.class,
		IssuesLastUpdatedContributor.class })
public class MetricHotspotService extends ApiBase {

	/** Logger for this class. */
	private final static Logger LOGGER = LogManager.getLogger();

	/** Whether an invalid metric value was logged as error. */
	private boolean missingMetricValueLogged = false;

	/**
	 * Retrieves all hotspots for the supplied uniform path.
	 */
	@GET
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(summary = "Get metric hotspots", description = "Retrieves the metric hotspots for the provided parameters. Hotspots are determined using the aggregation information of the metric. The result is determined by ranking all elements with regards to each individual metric and computing an overall ranking by equally weighting each metric rank.", responses = {
			@ApiResponse(responseCode = "400", description = "Hotspots cannot be determined for non-numeric metrics.") }, tags = {
					"Metrics" })
	public List<ScoredMetricDirectoryEntry> getMetricHotspots(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to compute metric hotspots for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Metric indexes to compute metric hotspots for", required = true) @QueryParam("metric-indexes") List<Integer> metricIndexes,
			@Parameter(description = "Maximum result count to return", required = true) @QueryParam("num-results") @DefaultValue("-1") int numResults,
			@Parameter(description = "The score at which to perform a cutoff (i.e., files with this score or higher will no longer be displayed)", required = true) @QueryParam("score-cutoff") double scoreCutoff)
			throws StorageException {
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		List<MetricDirectoryEntry> leafEntries = MetricServiceUtil.extractLeaves(metricRetrievalStrategy
				.getMetricDirectoryEntries(Collections.singletonList(uniformPath.toString()), determineHistoryOption(commit)));
		// An empty result returns before the schema is consulted, so the non-numeric check is
		// never reached in that case.
		if (leafEntries.isEmpty()) {
			return new ArrayList<>();
		}
		return determineHotspots(metricIndexes, numResults, scoreCutoff, leafEntries,
				metricRetrievalStrategy.getMetricDirectorySchema());
	}

	/**
	 * Returns the hotspots for the supplied arguments.
	 */
	private List<ScoredMetricDirectoryEntry> determineHotspots(List<Integer> metricIndexes, int numResults,
			double scoreCutoff, List<MetricDirectoryEntry> entries, MetricDirectorySchema schema) {
		// Both arrays are indexed by metric index, so every requested index must lie inside the
		// schema. Only the requested indexes are filled in.
		double[] minima = new double[schema.size()];
		double[] maxima = new double[schema.size()];
		for (int index : metricIndexes) {
			minima[index] = Double.MAX_VALUE;
			maxima[index] = -Double.MAX_VALUE;
			for (MetricDirectoryEntry entry : entries) {
				Double doubleValue = getDoubleValue(entry, index);
				// Entries without a Double value for this metric take no part in its minimum and
				// maximum.
				if (doubleValue == null) {
					continue;
				}
				minima[index] = Math.min(minima[index], (double) doubleValue);
				maxima[index] = Math.max(maxima[index], (double) doubleValue);
			}
		}
		List<ScoredMetricDirectoryEntry> scoredEntries = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			Optional<Double> score = getScore(metricIndexes, entry, minima, maxima, schema);
			// Only scores strictly below the cutoff are kept. An entry that lacks any one of the
			// requested metrics is dropped completely.
			if (score.isPresent() && score.get() < scoreCutoff) {
				scoredEntries.add(new ScoredMetricDirectoryEntry(entry, score.get()));
			}
		}

		return sortAndTruncateEntries(numResults, scoredEntries);
	}

	/**
	 * Returns the score of the file for the given metric indexes if it contains the
	 * metrics, otherwise an empty {@link Optional}
	 */
	private Optional<Double> getScore(List<Integer> metricIndexes, MetricDirectoryEntry entry, double[] minima,
			double[] maxima, MetricDirectorySchema schema) {
		double score = 0.0;
		for (int index : metricIndexes) {
			MetricDirectorySchemaEntry schemaEntry = schema.getEntry(index);
			// A non-numeric metric aborts the whole request with a 400 response. This happens
			// while the first entry is being scored.
			if (schemaEntry.getValueType() != EMetricValueType.NUMERIC) {
				throw new BadRequestException("Hotspots cannot be determined for non-numeric metric " + schemaEntry);
			}
			Double doubleValue = getDoubleValue(entry, index);
			if (doubleValue == null) {
				// Metric not found in the entry. Skipping it and the whole entry
				return Optional.empty();
			}
			// Each metric adds a normalized value, so the total for n metrics lies roughly within
			// 0 to n. Example: with min 10, max 50 and value 20, high-is-bad scores (50-20)/40 =
			// 0.75, while LOW_IS_BAD scores (20-10)/40 = 0.25.
			score += computeScore(minima[index], maxima[index], doubleValue, schemaEntry);
		}
		return Optional.of(score);
	}

	/**
	 * Returns the value in the given entry.
	 */
	private Double getDoubleValue(MetricDirectoryEntry entry, int metricIndex) {
		Object value = entry.getValueOrDefault(metricIndex, null);
		if (!(value instanceof Double)) {
			// The error is logged at most once per service instance, but null is returned on every
			// miss.
			if (!missingMetricValueLogged) {
				LOGGER.error("Expected valid Double metric value at index " + metricIndex + " for " + entry);
			}
			missingMetricValueLogged = true;
			return null;
		}
		return (Double) value;
	}

	/**
	 * Computes the score for the given value. Without outliers, this should be a
	 * value in the interval [0.0, 1.0], where 1.0 means good rank and 0.0 means bad
	 * rank. Unless {@link EMetricProperty#LOW_IS_BAD} is set in the schema entry,
	 * high values are treated as bad.
	 * 
	 * @param min         the minimum of all metric values
	 * @param max         the maximum of all metric values
	 * @param value       the metric value that is to be scored
	 * @param schemaEntry the schema entry (for determining the measurement
	 *                    direction)
	 * @return a score
	 */
	private static double computeScore(double min, double max, Double value, MetricDirectorySchemaEntry schemaEntry) {
		double range = (max - min);
		// When all values are equal, the result is fixed at 0.0 to avoid dividing by zero. That is
		// the same as the worst rank.
		if (range == 0.0) {
			return 0.0;
		}
		if (schemaEntry.hasProperty(EMetricProperty.LOW_IS_BAD)) {
			return (value - min) / range;
		} else {
			return (max - value) / range;
		}
	}

	/**
	 * Sorts the entries according to their score and truncates the list afterwards.
	 */
	private static ArrayList<ScoredMetricDirectoryEntry> sortAndTruncateEntries(int numResults,
			List<ScoredMetricDirectoryEntry> entries) {
		// The sort is ascending by score, so the lowest (worst-ranked) entries come first and the
		// truncation keeps those.
		List<ScoredMetricDirectoryEntry> sortedEntries = CollectionUtils.sort(entries);
		CollectionUtils.truncateEnd(sortedEntries, numResults);
		return new ArrayList<>(sortedEntries);
	}

	/**
	 * An entry that contains a score in addition to the underlying
	 * {@link MetricDirectoryEntry}.
	 */
	public static class ScoredMetricDirectoryEntry extends MetricDirectoryEntry {

		private static final long serialVersionUID = 1L;

		/** The score of this directory entry. */
		@JsonProperty("score")
		private final Double score;

		/** Create instance */
		private ScoredMetricDirectoryEntry(MetricDirectoryEntry entry, Double score) {
			// Child metrics are copied one by one, so the scored entry carries the same child map
			// as the entry it wraps.
			super(entry.getUniformPath(), entry.getValues());
			if (entry.hasChildren()) {
				for (String key : entry.getChildMetricsMap().keySet()) {
					setChildMetrics(key, entry.getChildMetricsMap().get(key));
				}
			}
			this.score = score;
		}

		/** Get score */
		public Double getScore() {
			return score;
		}

		@Override
		public int compareTo(MetricDirectoryEntry other) {
			// This assumes the other entry is also scored; any other MetricDirectoryEntry causes a
			// ClassCastException. Equal scores are ordered by uniform path, so the order stays
			// deterministic.
			int comparisonResult = getScore().compareTo(((ScoredMetricDirectoryEntry) other).getScore());
			if (comparisonResult == 0) {
				return this.getUniformPath().compareTo(other.getUniformPath());
			} else {
				return comparisonResult;
			}
		}

	}
}
