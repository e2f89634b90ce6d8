package org.solmerio.engine.service.resource;

import com.melnevo.service.issues.IssuesLastUpdatedContributor;
import com.melnevo.service.requirements_tracing.SpecItemsLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for getting an aggregated view over a set of metrics with given boundaries and principal metric.
 */
@Path("api/projects/{project}/metric-distribution")
public class MetricDistributionService extends TimeRangeResourceServiceBase {

	/**
	 * Returns a metric distribution for all metrics that are children of the {@link UniformPath} passed as a query
	 * parameter.
	 * <p>
	 * The query parameters are:
	 *              <ul><li>
	 *                   {@code t} optionally the time for which to retrieve the metric distribution.
	 *              </li><li>
	 *                   {@code uniform-path} the {@link UniformPath} for which to compute the distribution.
	 *              </li><li>
	 *                   {@code metricDistributionParameters} An instance of {@link MetricDistributionServiceQueryOptions}.
	 *              </li></ul>
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			SpecItemsLastUpdatedContributor.class, IssuesLastUpdatedContributor.class })
	@Operation(summary = "Get metric distribution", description = "Retrieves metric distributions for a resource sub-tree. A metric distribution can basically be thought of as a table which "
			+ "describes the distribution of a set of specified metrics with respect to a selected metric (called \"principal metric\") according to a set of given ranges (which are consecutive "
			+ "intervals based on a set of given boundaries).", tags = { "Metrics", "Delta" }, responses = {
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
					@ApiResponse(responseCode = "400", description = "Invalid metric index provided."),
					@ApiResponse(responseCode = "400", description = "Metric with provided index is not a numeric metric.") })
	public List<MetricDistributionEntry> getMetricDistribution(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. This can "
					+ "optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to obtain the metric distribution for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam MetricDistributionServiceQueryOptions metricDistributionParameters) throws StorageException {

		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());

		int principalMetricIndex = metricDistributionParameters.getPrincipalMetricIndex();
		checkValidDoubleMetric(metricRetrievalStrategy.getMetricDirectorySchema(), principalMetricIndex);

		List<Integer> metricIndexes = metricDistributionParameters.getMetricIndexes();
		List<Double> boundaries = metricDistributionParameters.getBoundaries();

		return new MetricDistributionProvider().getMetricDistributionFor(uniformPath, metricRetrievalStrategy,
				determineHistoryOption(commit), principalMetricIndex, metricIndexes, boundaries);
	}

	/**
	 * Returns a metric distribution for all metrics that are children of the {@link UniformPath} passed as a query
	 * parameter. Additionally returned are the deltas of these metrics between two given points in time.
	 * <p>
	 * The query parameters are:
	 *              <ul><li>
	 *                   {@code metricDistributionParameters} An instance of {@link MetricDistributionServiceQueryOptions}.
	 *              </li><li>
	 *                   {@code timeRangeParameters} An instance of {@link TimeRangeResourceServiceQueryOptions}.
	 *              </li><li>
	 *                   {@code uniform-path} the {@link UniformPath} for which to compute the distribution.
	 *              </li></ul>
	 * The distributions will be computed both at the start and end time and then compared.
	 */
	@GET
	@Path("delta")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get metric distribution delta", description = "Retrieves metrics distribution with deltas for a resource sub-tree. A metric distribution delta can basically "
			+ "be thought of as a table which describes the distribution of the delta for a set of specified metrics with respect to a selected metric delta (called \"principal metric delta\") "
			+ "according to a set of given ranges (which are consecutive intervals based on a set of given boundaries).", tags = { "Metrics",
					"Delta" }, responses = {
							@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
							@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp."),
							@ApiResponse(responseCode = "400", description = "Invalid metric index provided."),
							@ApiResponse(responseCode = "400", description = "Metric with provided index is not a numeric metric.") })
	public MetricDistributionWithDelta getMetricDistribution(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam MetricDistributionServiceQueryOptions metricDistributionParameters,
			@Parameter(description = "The uniform path to retrieve the metric distribution and deltas for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {

		TimeRange timeRange = createTimeRange(timeRangeParameters);
		HistoryAccessOption endHistoryOption = IndexUtils.createReadHistoryAccessOption(timeRange.getEnd());
		HistoryAccessOption startHistoryOption = IndexUtils.createReadHistoryAccessOption(timeRange.getStart());

		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());

		int principalMetricIndex = metricDistributionParameters.getPrincipalMetricIndex();
		checkValidDoubleMetric(metricRetrievalStrategy.getMetricDirectorySchema(), principalMetricIndex);

		List<Integer> metricIndexes = metricDistributionParameters.getMetricIndexes();
		List<Double> boundaries = metricDistributionParameters.getBoundaries();

		MetricDistributionProvider metricDistributionProvider = new MetricDistributionProvider();
		return metricDistributionProvider.getMetricDistributionWithDeltaFor(uniformPath, metricRetrievalStrategy,
				startHistoryOption, endHistoryOption, principalMetricIndex, metricIndexes, boundaries);
	}

	/** Checks if the metric with metricIndex is a valid double metric */
	private static void checkValidDoubleMetric(MetricDirectorySchema schema, int metricIndex) {
		if (metricIndex < 0 || metricIndex >= schema.getAllEntries().size()) {
			throw new BadRequestException("Invalid metric index  " + metricIndex);
		}

		MetricDirectorySchemaEntry metricSpecification = schema.getAllEntries().get(metricIndex);
		if (metricSpecification.getValueType() != EMetricValueType.NUMERIC) {
			throw new BadRequestException("Metric with index " + metricIndex + " is not a numeric metric");
		}
	}
}
