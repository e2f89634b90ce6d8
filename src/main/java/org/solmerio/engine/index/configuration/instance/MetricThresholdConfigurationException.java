package org.solmerio.engine.index.configuration.instance;

/**
 * Exception thrown if a metric threshold configuration is invalid or cannot be evaluated.
 */
public class MetricThresholdConfigurationException extends Exception {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MetricThresholdConfigurationException(String message) {
		super(message);
	}
}
