package org.solmerio.engine.service.resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.service.shared.data.MetricDistributionEntry;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The metric distribution at the end of a time range, together with the change of each summed value against the
 * distribution at the start (end minus start, per range and metric).
 */
public class MetricDistributionWithDelta implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The distribution at the end of the time range. */
	@JsonProperty("distribution")
	private final List<MetricDistributionEntry> distribution;

	/** The delta against the start of the time range, with the same ranges as {@link #distribution}. */
	@JsonProperty("delta")
	private final List<MetricDistributionEntry> delta;

	/** Constructor. */
	@JsonCreator
	public MetricDistributionWithDelta(@JsonProperty("distribution") List<MetricDistributionEntry> distribution,
			@JsonProperty("delta") List<MetricDistributionEntry> delta) {
		this.distribution = new ArrayList<>(distribution);
		this.delta = new ArrayList<>(delta);
	}

	/** @see #distribution */
	public List<MetricDistributionEntry> getDistribution() {
		return distribution;
	}

	/** @see #delta */
	public List<MetricDistributionEntry> getDelta() {
		return delta;
	}
}
