package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.Set;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class for metrics and findings.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
@JsonSubTypes({ @JsonSubTypes.Type(FindingDescriptor.class), @JsonSubTypes.Type(MetricDescriptor.class) })
public abstract class ConfigurationItemBase implements Serializable {

	/** DO NOT MODIFY THIS VALUE UNLESS YOU KNOW WHAT YOU ARE DOING! */
	private static final long serialVersionUID = 1L;

	/** Name of the name field. */
	protected static final String NAME_PROPERTY = "name";

	/** Name of the description field. */
	protected static final String DESCRIPTION_PROPERTY = "description";

	/** Name of the visibility field. */
	private static final String VISIBILITY_PROPERTY = "visibility";

	/** Name of this configuration item. This may contain white-spaces. */
	@JsonProperty(value = NAME_PROPERTY)
	private final String name;

	/** Display description. */
	@JsonProperty(value = DESCRIPTION_PROPERTY)
	private final String description;

	/** Visibility. */
	@JsonProperty(value = VISIBILITY_PROPERTY)
	private final EConfigVisibility visibility;

	/** The configuration this descriptor belongs to. */
	@JsonIgnore
	private transient ConfigurationBase configuration;

	/** Constructor. */
	protected ConfigurationItemBase(String name, String description, EConfigVisibility visibility) {
		// Stored without validation. The configuration is attached later through setConfiguration.
		this.name = name;
		this.description = description;
		this.visibility = visibility;
	}

	/** Returns the name of this configuration item. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the visibility.
	 */
	public EConfigVisibility getVisibility() {
		return visibility;
	}

	/** Sets a human-readable value for the this configuration item. */
	public abstract void setValue(String value) throws ProjectConfigurationException;

	/**
	 * Checks whether the tool present in a given environment is sufficient to create
	 * this metric, findings or option. Otherwise, this item should not be shown.
	 */
	public abstract boolean requiredToolPresent(Set<EAnalysisTool> presentTools);

	/** Sets the configuration to which this instance belongs to. */
	void setConfiguration(ConfigurationBase configuration) {
		// One-shot: a second call fails even with the same configuration, so an item belongs to
		// exactly one configuration.
		CCSMAssert.isTrue(this.configuration == null, "May not set configuration twice!");
		this.configuration = configuration;
	}

	/** @see #configuration */
	public ConfigurationBase getConfiguration() {
		// Fails for items that were never passed to addOption, addMetricDescriptor or
		// addFindingDescriptor.
		CCSMAssert.isTrue(configuration != null, "Should never work with dangling configuration items:" + getName());
		return configuration;
	}

	/**
	 * Returns a flag indicating whether this item is active. Only active items
	 * should be shown to the user.
	 * <p>
	 * For example, whether this option should be shown to the user.
	 */
	public abstract boolean isActive();

	// Shows only the name, which is null if the item was built with a null name.
	@Override
	public String toString() {
		// This method is mainly intended to ease debugging.
		return name;
	}

}
