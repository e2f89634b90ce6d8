package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores metric thresholds that can be used to assess metric values.
 */
@IndexValueClass(containedInBackup = true)
public class MetricThreshold extends MetricThresholdBase {

	/**
	 * Placeholder for {@link #precedingThresholdDisplayName} meaning that the threshold is inserted at the beginning.
	 */
	/*package*/ static final String INSERT_AT_BEGINNING_KEY = "##FIRST##";

	/**
	 * ID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Name of the base configuration this threshold is inherited from.
	 */
	@JsonProperty("inheritedFromConfiguration")
	private @Nullable String inheritedFromConfiguration;

	/**
	 * Whether this threshold is inherited from a base configuration.
	 */
	@JsonProperty("isInherited")
	private boolean isInherited;

	/**
	 * The displayName of the threshold preceding this value int the target configuration.
	 * If null, the value is inserted at the beginning. If the value is not nullable and
	 * the Threshold configuration does not have a first threshold (empty configuration),
	 * the name is filled with a placeholder value {@link #INSERT_AT_BEGINNING_KEY}.
	 */
	@JsonProperty("precedingThresholdDisplayName")
	private @Nullable String precedingThresholdDisplayName;

	// Warning! This constructor should not be invoked in Java code, this should only be used by Jackson for json parsing!
	@JsonCreator
	public MetricThreshold(@JsonProperty("name") String metricName) {
		// Inheritance fields keep their defaults: not inherited, no base configuration.
		super(metricName);
	}

	/** Returns whether this threshold is inherited from a base configuration. */
	public boolean isInherited() {
		// Set only through setInheritedFrom and cleared again on Java deserialization.
		return isInherited;
	}

	/**
	 * Returns the name of the base configuration that this threshold is specified in. In case this threshold is not
	 * overwritten, this is not the name of the base configuration from which it is inherited in the analyzed
	 * configuration but rather the name of the base configuration that this threshold is included in.
	 */
	public String getSpecifiedInBaseConfiguration() {
		// Null unless setInheritedFrom was called since this object was created or deserialized.
		return inheritedFromConfiguration;
	}

	/** Sets that this threshold inherits from given base configuration. */
	public void setInheritedFrom(MetricThresholdConfiguration baseConfiguration) {
		// Both fields are set together, so the flag and the base configuration name stay
		// consistent.
		inheritedFromConfiguration = baseConfiguration.getName();
		isInherited = true;
	}

	/** Sets the name of the threshold preceding this for application in the target configuration. */
	/*package*/ void setPrecedingThresholdDisplayName(String precedingThresholdDisplayName) {
		// Null means insert at the beginning; INSERT_AT_BEGINNING_KEY is used where null cannot be
		// carried.
		this.precedingThresholdDisplayName = precedingThresholdDisplayName;
	}

	/** Gets the name of the threshold preceding this one. Used for threshold to be applied onto another configuration. */
	public String getPrecedingThresholdDisplayName() {
		return this.precedingThresholdDisplayName;
	}

	/** Standard method for Java deserialization. */
	private Object readResolve() {
		// reset the inheritance information on deserialization
		inheritedFromConfiguration = null;
		isInherited = false;
		// The same instance is returned; the preceding threshold name and all other fields keep
		// their serialized values.
		return this;
	}
}
