package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A pair of thresholds: values from the yellow threshold on are rated yellow, values from the red
 * threshold on are rated red.
 */
public class NumericThresholds implements Serializable {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** The yellow threshold. */
	@JsonProperty("yellow")
	private int yellowThreshold;

	/** The red threshold. */
	@JsonProperty("red")
	private int redThreshold;

	/** Constructor. */
	@JsonCreator
	public NumericThresholds(@JsonProperty("yellow") int yellowThreshold, @JsonProperty("red") int redThreshold) {
		this.yellowThreshold = yellowThreshold;
		this.redThreshold = redThreshold;
	}

	/** Returns {@link #yellowThreshold}. */
	public int getYellowThreshold() {
		return yellowThreshold;
	}

	/** Returns {@link #redThreshold}. */
	public int getRedThreshold() {
		return redThreshold;
	}

	/** Multiplies both thresholds with the given factor. */
	public void multiply(int factor) {
		yellowThreshold *= factor;
		redThreshold *= factor;
	}

	@Override
	public String toString() {
		return yellowThreshold + "/" + redThreshold;
	}
}
