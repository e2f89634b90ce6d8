/*
 * Bundles both lists of global rules into the one value stored by ProjectNotificationRuleIndex.
 * The constructor, also used by Jackson, routes each list through copyOrEmpty, so neither field is
 * ever null and neither shares the caller's list. The getters hand out the internal lists
 * themselves, so changes made through them alter this value.
 */
package com.melnevo.index.notifications.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The global metric notification rules, with constant thresholds and with thresholds from a configuration. */
@IndexValueClass(containedInBackup = true)
public class ProjectNotificationRules implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The rules with a constant threshold. */
	@JsonProperty("rulesWithConstantThreshold")
	private final ArrayList<ProjectNotificationRule> rulesWithConstantThreshold;

	/** The rules with a threshold from a metric threshold configuration. */
	@JsonProperty("rulesWithThresholdFromConfiguration")
	private final ArrayList<ProjectNotificationRuleWithConfiguration> rulesWithThresholdFromConfiguration;

	/** Constructor. */
	@JsonCreator
	public ProjectNotificationRules(
			@JsonProperty("rulesWithConstantThreshold") List<ProjectNotificationRule> rulesWithConstantThreshold,
			@JsonProperty("rulesWithThresholdFromConfiguration") List<ProjectNotificationRuleWithConfiguration> rulesWithThresholdFromConfiguration) {
		// A JSON property that is absent reaches the constructor as null and becomes an empty
		// list; for example, a value holding only constant-threshold rules gets an empty
		// configuration list.
		this.rulesWithConstantThreshold = copyOrEmpty(rulesWithConstantThreshold);
		this.rulesWithThresholdFromConfiguration = copyOrEmpty(rulesWithThresholdFromConfiguration);
	}

	/**
	 * The copy is shallow: the list is new, but the rule objects inside it are the same instances
	 * the caller passed.
	 */
	private static <T> ArrayList<T> copyOrEmpty(List<T> rules) {
		if (rules == null) {
			return new ArrayList<>();
		}
		return new ArrayList<>(rules);
	}

	/** @see #rulesWithConstantThreshold */
	public List<ProjectNotificationRule> getRulesWithConstantThreshold() {
		// This is the internal list, not a copy.
		return rulesWithConstantThreshold;
	}

	/** @see #rulesWithThresholdFromConfiguration */
	public List<ProjectNotificationRuleWithConfiguration> getRulesWithThresholdFromConfiguration() {
		return rulesWithThresholdFromConfiguration;
	}
}
