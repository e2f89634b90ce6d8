package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One row of a metric distribution: the range of the principal metric
 * (lower bound inclusive, upper bound exclusive) and the summed values of the
 * requested metrics of all elements whose principal metric lies in the range.
 */
public class MetricDistributionEntry implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The lower bound of the range (inclusive). */
	@JsonProperty("lowerBound")
	private final double lowerBound;

	/** The upper bound of the range (exclusive). */
	@JsonProperty("upperBound")
	private final double upperBound;

	/** The summed values of the requested metrics, in the order of the request. */
	@JsonProperty("values")
	private final List<Double> values;

	/** Constructor. */
	@JsonCreator
	public MetricDistributionEntry(@JsonProperty("lowerBound") double lowerBound,
			@JsonProperty("upperBound") double upperBound, @JsonProperty("values") List<Double> values) {
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
		this.values = new ArrayList<>(values);
	}

	/** @see #lowerBound */
	public double getLowerBound() {
		return lowerBound;
	}

	/** @see #upperBound */
	public double getUpperBound() {
		return upperBound;
	}

	/** @see #values */
	public List<Double> getValues() {
		return values;
	}
}
