package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Identifies a metric threshold within a configuration by the name of its group and its display
 * name.
 */
public class MetricThresholdIdentifier {

	/** The name of the threshold group. */
	@JsonProperty("groupName")
	private final String groupName;

	/** The display name of the threshold. */
	@JsonProperty("thresholdDisplayName")
	private final String thresholdDisplayName;

	/** Constructor. */
	@JsonCreator
	public MetricThresholdIdentifier(@JsonProperty("groupName") String groupName,
			@JsonProperty("thresholdDisplayName") String thresholdDisplayName) {
		this.groupName = groupName;
		this.thresholdDisplayName = thresholdDisplayName;
	}

	/** Constructor for the given threshold in the given group. */
	public MetricThresholdIdentifier(MetricThresholdGroup group, MetricThresholdBase threshold) {
		this(group.getName(), threshold.getDisplayName());
	}

	/** Returns {@link #groupName}. */
	public String getGroupName() {
		return groupName;
	}

	/** Returns {@link #thresholdDisplayName}. */
	public String getThresholdDisplayName() {
		return thresholdDisplayName;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MetricThresholdIdentifier identifier && Objects.equals(groupName, identifier.groupName)
				&& Objects.equals(thresholdDisplayName, identifier.thresholdDisplayName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(groupName, thresholdDisplayName);
	}

	@Override
	public String toString() {
		return groupName + "/" + thresholdDisplayName;
	}
}
