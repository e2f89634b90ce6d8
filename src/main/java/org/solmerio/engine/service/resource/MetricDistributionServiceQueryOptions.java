package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.List;

/** Query parameters of the {@link MetricDistributionService}. */
public class MetricDistributionServiceQueryOptions {

	/** The index of the metric whose values select the range of an element. */
	@QueryParam("principal-metric-index")
	@Parameter(description = "The index of the metric whose values determine the range an element falls into.", required = true)
	private int principalMetricIndex;

	/** The indexes of the metrics to sum up per range. */
	@QueryParam("metric-indexes")
	@Parameter(description = "The indexes of the metrics to sum up per range.", required = true)
	private List<Integer> metricIndexes;

	/** The ascending boundaries of the consecutive ranges. */
	@QueryParam("boundaries")
	@Parameter(description = "The ascending boundaries of the consecutive ranges.", required = true)
	private List<Double> boundaries;

	/** @see #principalMetricIndex */
	public int getPrincipalMetricIndex() {
		return principalMetricIndex;
	}

	/** @see #metricIndexes */
	public List<Integer> getMetricIndexes() {
		if (metricIndexes == null) {
			return new ArrayList<>();
		}
		return metricIndexes;
	}

	/** @see #boundaries */
	public List<Double> getBoundaries() {
		if (boundaries == null) {
			return new ArrayList<>();
		}
		return boundaries;
	}
}
