package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A named set of metric threshold groups used to assess metric values. A configuration may be
 * based on another (base) configuration: it then inherits the base's groups and thresholds, and its
 * own thresholds override inherited ones of the same display name in the same group.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public class MetricThresholdConfiguration extends NamedConfigurableObjectBase {

	/** ID for serialization. */
	private static final long serialVersionUID = 1L;

	/** Name of the base configuration, or null if there is none. */
	@JsonProperty("baseConfigurationName")
	private @Nullable String baseConfigurationName;

	/** The groups specified in this configuration itself. */
	@JsonProperty("metricThresholdGroups")
	private final List<MetricThresholdGroup> metricThresholdGroups = new ArrayList<>();

	/** The loaded base configuration; not stored. */
	@JsonIgnore
	private transient @Nullable MetricThresholdConfiguration baseConfiguration;

	/** Constructor. */
	@JsonCreator
	public MetricThresholdConfiguration(@JsonProperty("name") String name) {
		super(name);
	}

	/** Returns whether this configuration names a base configuration. */
	public boolean hasBaseConfiguration() {
		return !StringUtils.isEmpty(baseConfigurationName);
	}

	/** Returns {@link #baseConfigurationName}. */
	public @Nullable String getBaseConfigurationName() {
		return baseConfigurationName;
	}

	/** Returns the base configuration, if it has been loaded. */
	public Optional<MetricThresholdConfiguration> getBaseConfiguration() {
		return Optional.ofNullable(baseConfiguration);
	}

	/** Sets the loaded base configuration. */
	public void setBaseConfiguration(MetricThresholdConfiguration baseConfiguration) {
		this.baseConfiguration = baseConfiguration;
	}

	/** Returns the groups specified in this configuration itself (without inherited ones). */
	@JsonIgnore
	public UnmodifiableList<MetricThresholdGroup> getMetricThresholdGroupsOfThisConfiguration() {
		return CollectionUtils.asUnmodifiable(metricThresholdGroups);
	}

	/**
	 * Returns the groups of this configuration including those inherited from the chain of base
	 * configurations (see {@link #createEvaluatedConfigurationFromBaseConfigurations()}).
	 */
	public List<MetricThresholdGroup> computeTransitiveMetricThresholdGroups()
			throws MetricThresholdConfigurationException {
		return new ArrayList<>(createEvaluatedConfigurationFromBaseConfigurations().metricThresholdGroups);
	}

	/**
	 * Creates a configuration that holds the groups of the base configurations (which must have
	 * been loaded) with the groups of this configuration applied on top. Inherited thresholds are
	 * marked as such. A threshold of this configuration replaces an inherited threshold with the
	 * same display name in the same group; new thresholds are inserted after their preceding
	 * threshold. This configuration and its base configurations are not changed.
	 */
	public MetricThresholdConfiguration createEvaluatedConfigurationFromBaseConfigurations()
			throws MetricThresholdConfigurationException {
		return evaluate(new HashSet<>());
	}

	/** Evaluates this configuration, tracking the names visited to detect cycles. */
	private MetricThresholdConfiguration evaluate(Set<String> visitedNames)
			throws MetricThresholdConfigurationException {
		if (!visitedNames.add(getName())) {
			throw new MetricThresholdConfigurationException(
					"Cyclic base configurations in metric threshold configuration " + getName());
		}

		MetricThresholdConfiguration result = new MetricThresholdConfiguration(getName());
		result.baseConfigurationName = baseConfigurationName;
		result.baseConfiguration = baseConfiguration;

		if (hasBaseConfiguration()) {
			if (baseConfiguration == null) {
				throw new MetricThresholdConfigurationException("Base configuration " + baseConfigurationName + " of "
						+ getName() + " has not been loaded.");
			}
			for (MetricThresholdGroup baseGroup : baseConfiguration.evaluate(visitedNames).metricThresholdGroups) {
				for (MetricThreshold threshold : baseGroup.getMetricThresholdList()) {
					if (!threshold.isInherited()) {
						threshold.setInheritedFrom(baseConfiguration);
					}
				}
				result.metricThresholdGroups.add(baseGroup);
			}
		}

		for (MetricThresholdGroup ownGroup : metricThresholdGroups) {
			MetricThresholdGroup copy = SerializationUtils.cloneBySerialization(ownGroup);
			Optional<MetricThresholdGroup> inheritedGroup = result.findGroup(copy.getName());
			if (inheritedGroup.isEmpty()) {
				result.metricThresholdGroups.add(copy);
			} else {
				applyThresholds(copy, inheritedGroup.get());
			}
		}
		return result;
	}

	/** Applies the thresholds of the given group onto the inherited group of the same name. */
	private static void applyThresholds(MetricThresholdGroup ownGroup, MetricThresholdGroup inheritedGroup) {
		List<MetricThreshold> targetList = inheritedGroup.getMetricThresholdList();
		int beginningIndex = 0;
		for (MetricThreshold threshold : ownGroup.getMetricThresholdList()) {
			int existingIndex = indexOfDisplayName(targetList, threshold.getDisplayName());
			if (existingIndex >= 0) {
				targetList.set(existingIndex, threshold);
				continue;
			}
			String preceding = threshold.getPrecedingThresholdDisplayName();
			if (preceding == null || MetricThreshold.INSERT_AT_BEGINNING_KEY.equals(preceding)) {
				targetList.add(beginningIndex++, threshold);
				continue;
			}
			int precedingIndex = indexOfDisplayName(targetList, preceding);
			if (precedingIndex >= 0) {
				targetList.add(precedingIndex + 1, threshold);
			} else {
				targetList.add(threshold);
			}
		}
	}

	/** Returns the index of the threshold with the given display name, or -1. */
	private static int indexOfDisplayName(List<MetricThreshold> thresholds, String displayName) {
		for (int i = 0; i < thresholds.size(); i++) {
			if (thresholds.get(i).getDisplayName().equals(displayName)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the group with the given name. */
	private Optional<MetricThresholdGroup> findGroup(String groupName) {
		return metricThresholdGroups.stream().filter(group -> group.getName().equals(groupName)).findFirst();
	}
}
