package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * Describes a metric an analysis configuration may provide. The metric is switched on or off by
 * the user.
 */
public class MetricDescriptor extends ConfigurationItemBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Whether the metric is currently enabled. */
	@JsonProperty("enabled")
	private boolean enabled;

	/** Whether the metric is enabled by default. */
	@JsonProperty("enabledByDefault")
	private final boolean enabledByDefault;

	/** Constructor for a metric that is enabled by default. */
	public MetricDescriptor(String name, String description) {
		this(name, description, true);
	}

	/** Constructor. */
	public MetricDescriptor(String name, String description, boolean enabledByDefault) {
		this(name, description, enabledByDefault, EConfigVisibility.DEFAULT);
	}

	/** Constructor. */
	public MetricDescriptor(String name, String description, boolean enabledByDefault,
			EConfigVisibility visibility) {
		super(name, description, visibility);
		this.enabledByDefault = enabledByDefault;
		this.enabled = enabledByDefault;
	}

	/** Returns whether the metric is enabled. */
	public boolean isMetricEnabled() {
		return enabled;
	}

	/** Enables or disables the metric from "true" or "false". */
	@Override
	public void setValue(String value) throws ProjectConfigurationException {
		enabled = BooleanOptionDescriptor.parseBoolean(value, getName());
	}

	/** Metrics are computed by the engine itself. */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> presentTools) {
		return true;
	}

	/** Returns whether the metric is enabled. */
	@Override
	public boolean isActive() {
		return enabled;
	}
}
