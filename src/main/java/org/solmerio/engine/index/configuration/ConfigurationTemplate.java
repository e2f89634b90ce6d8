package org.solmerio.engine.index.configuration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.FindingDescriptor;
import org.solmerio.engine.index.configuration.model.QualityIndicatorTemplate;
import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsDescriptionOverrideCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.IdentityHashSet;

/**
 * The configuration template for a set of languages and tools: the analysis configurations that
 * apply, their analysis groups, the quality indicators the groups belong to, and the global and
 * quality indicator options. Filled by the {@link IAnalysisContributor}s (see
 * {@link ConfigRegistry#createConfigurationTemplate}).
 */
public class ConfigurationTemplate {

	/** The registered configurations, in registration order. */
	@JsonIgnore
	private final List<AnalysisConfigurationBase> configurations = new ArrayList<>();

	/** The analysis groups by name, in registration order. */
	@JsonIgnore
	private final Map<String, AnalysisGroupDescriptor> analysisGroups = new LinkedHashMap<>();

	/** The quality indicators by name, in registration order. */
	@JsonIgnore
	private final Map<String, QualityIndicatorTemplate> qualityIndicators = new LinkedHashMap<>();

	/** The global options (set directly in an analysis profile) by name. */
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> globalOptions = new LinkedHashMap<>();

	/** The options applied per quality indicator by name. */
	@JsonIgnore
	private final Map<String, ConfigOptionDescriptorBase> qualityIndicatorOptions = new LinkedHashMap<>();

	/** Registers an analysis configuration. */
	public void registerConfiguration(AnalysisConfigurationBase configuration) {
		if (configurations.stream().noneMatch(existing -> existing == configuration)) {
			configurations.add(configuration);
		}
	}

	/**
	 * Adds the given items to the analysis group with the given name (creating it if needed) and
	 * adds the group to the given quality indicator, unless that is null. The analysis
	 * configurations of the items are registered, so profiles that use the items execute them.
	 */
	public void registerConfigurationItems(String groupName, @Nullable String qualityIndicatorName,
			Collection<? extends ConfigurationItemBase> items) {
		AnalysisGroupDescriptor group = analysisGroups.computeIfAbsent(groupName, AnalysisGroupDescriptor::new);
		group.setRegistered();
		group.addConfigurationItems(items);
		for (ConfigurationItemBase item : items) {
			if (item.getConfiguration() instanceof AnalysisConfigurationBase configuration) {
				registerConfiguration(configuration);
			}
		}

		if (qualityIndicatorName != null) {
			QualityIndicatorTemplate qualityIndicator = getOrCreateQualityIndicatorTemplate(qualityIndicatorName);
			if (!qualityIndicator.getGroupNames().contains(groupName)) {
				qualityIndicator.addGroup(group);
			}
		}
	}

	/** Registers an option that is set directly in an analysis profile. */
	public void registerGlobalOption(ConfigOptionDescriptorBase option) {
		globalOptions.put(option.getName(), option);
	}

	/** Returns the global option with the given name, or null. */
	public @Nullable ConfigOptionDescriptorBase getGlobalOption(String name) {
		return globalOptions.get(name);
	}

	/** Returns all global options. */
	@JsonProperty("globalOptions")
	public List<ConfigOptionDescriptorBase> getGlobalOptions() {
		return new ArrayList<>(globalOptions.values());
	}

	/** Registers an option that is set per quality indicator. */
	public void registerQualityIndicatorOption(ConfigOptionDescriptorBase option) {
		qualityIndicatorOptions.put(option.getName(), option);
	}

	/** Returns the quality indicator option with the given name, or null. */
	public @Nullable ConfigOptionDescriptorBase getQualityIndicatorOption(String name) {
		return qualityIndicatorOptions.get(name);
	}

	/** Returns the analysis group with the given name, or null. */
	public @Nullable AnalysisGroupDescriptor getAnalysisGroup(String name) {
		return analysisGroups.get(name);
	}

	/** Returns all analysis groups. */
	@JsonProperty("analysisGroups")
	public List<AnalysisGroupDescriptor> getAnalysisGroups() {
		return new ArrayList<>(analysisGroups.values());
	}

	/** Returns the quality indicator with the given name, creating it if needed. */
	public QualityIndicatorTemplate getOrCreateQualityIndicatorTemplate(String name) {
		return qualityIndicators.computeIfAbsent(name, QualityIndicatorTemplate::new);
	}

	/** Returns all quality indicators. */
	@JsonProperty("qualityIndicators")
	public List<QualityIndicatorTemplate> getQualityIndicators() {
		return new ArrayList<>(qualityIndicators.values());
	}

	/** Removes the analysis groups without items, also from the quality indicators. */
	public void removeEmptyGroups() {
		List<String> emptyGroups = analysisGroups.values().stream()
				.filter(group -> group.getConfigurationItems().isEmpty()).map(AnalysisGroupDescriptor::getName)
				.toList();
		if (emptyGroups.isEmpty()) {
			return;
		}
		emptyGroups.forEach(analysisGroups::remove);
		for (QualityIndicatorTemplate qualityIndicator : qualityIndicators.values()) {
			qualityIndicator.removeGroups(emptyGroups);
		}
	}

	/**
	 * Returns the configurations to execute for the given selected configurations: the core
	 * configurations, the selected ones and all configurations these require (transitively). Each
	 * configuration comes after the ones it requires; otherwise the registration order is kept.
	 */
	public List<AnalysisConfigurationBase> getExecutedConfigurations(
			Set<AnalysisConfigurationBase> selectedConfigurations) {
		List<AnalysisConfigurationBase> executed = new ArrayList<>();
		Set<AnalysisConfigurationBase> visited = new IdentityHashSet<>();
		for (AnalysisConfigurationBase configuration : configurations) {
			if (configuration.isCoreConfiguration() || selectedConfigurations.contains(configuration)) {
				addWithRequiredConfigurations(configuration, visited, executed);
			}
		}
		return executed;
	}

	/** Adds the configurations required by the given one and then the configuration itself. */
	private void addWithRequiredConfigurations(AnalysisConfigurationBase configuration,
			Set<AnalysisConfigurationBase> visited, List<AnalysisConfigurationBase> executed) {
		if (!visited.add(configuration)) {
			return;
		}
		for (Class<? extends AnalysisConfigurationBase> requiredClass : configuration.getRequiredConfigurations()) {
			for (AnalysisConfigurationBase candidate : configurations) {
				if (requiredClass.isInstance(candidate)) {
					addWithRequiredConfigurations(candidate, visited, executed);
				}
			}
		}
		executed.add(configuration);
	}

	/**
	 * Replaces the finding descriptors in all groups by ones with the (user-defined) description
	 * from the override cache, where that differs.
	 */
	public void adjustFindingDescriptionsWithOverrideCache(
			SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess) throws StorageException {
		for (AnalysisGroupDescriptor group : analysisGroups.values()) {
			List<ConfigurationItemBase> items = group.getConfigurationItems();
			for (int i = 0; i < items.size(); i++) {
				if (!(items.get(i) instanceof FindingDescriptor finding)) {
					continue;
				}
				FindingTypeDescription adjusted = cacheAccess
						.getOrUpdate(cache -> cache.adjustDescription(new FindingTypeDescription(finding)));
				String description = adjusted.getDescription();
				if (description != null && !description.equals(finding.getDescription())) {
					group.replaceConfigurationItem(i, finding.cloneWithUpdatedFindingDescription(description));
				}
			}
		}
	}
}
