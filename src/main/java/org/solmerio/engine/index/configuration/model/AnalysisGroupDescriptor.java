package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Describes an analysis group: a named, ordered list of configuration items (options, metrics and
 * findings). Options placed before the first metric or finding belong to the group; the others
 * belong to the metric or finding before them.
 */
public class AnalysisGroupDescriptor {

	/** The name of the group. */
	@JsonProperty("name")
	private final String name;

	/** The items of the group in registration order. */
	@JsonProperty("configurationItems")
	private final List<ConfigurationItemBase> configurationItems = new ArrayList<>();

	/** Whether the group has been registered in a template. */
	@JsonIgnore
	private boolean registered = false;

	/** Constructor. */
	public AnalysisGroupDescriptor(String name) {
		this.name = name;
	}

	/** Returns {@link #name}. */
	public String getName() {
		return name;
	}

	/** Returns the items of the group. */
	public UnmodifiableList<ConfigurationItemBase> getConfigurationItems() {
		return CollectionUtils.asUnmodifiable(configurationItems);
	}

	/** Returns the item with the given name, or null. */
	public @Nullable ConfigurationItemBase getConfigurationItem(String itemName) {
		for (ConfigurationItemBase item : configurationItems) {
			if (item.getName().equals(itemName)) {
				return item;
			}
		}
		return null;
	}

	/** Adds the given items; items already contained (by identity) are skipped. */
	public void addConfigurationItems(Collection<? extends ConfigurationItemBase> items) {
		for (ConfigurationItemBase item : items) {
			if (configurationItems.stream().noneMatch(existing -> existing == item)) {
				configurationItems.add(item);
			}
		}
	}

	/**
	 * Replaces the item at the given index by the given (new) item, which takes over the
	 * configuration of the replaced one.
	 */
	public void replaceConfigurationItem(int index, ConfigurationItemBase item) {
		item.setConfiguration(configurationItems.get(index).getConfiguration());
		configurationItems.set(index, item);
	}

	/**
	 * Returns the analysis configurations the items of this group belong to, leaving out items whose
	 * tool is not among the given tools.
	 */
	public List<AnalysisConfigurationBase> getReferencedConfigurations(Set<EAnalysisTool> tools) {
		Set<AnalysisConfigurationBase> seen = new IdentityHashSet<>();
		List<AnalysisConfigurationBase> result = new ArrayList<>();
		for (ConfigurationItemBase item : configurationItems) {
			if (item.requiredToolPresent(tools)
					&& item.getConfiguration() instanceof AnalysisConfigurationBase configuration
					&& seen.add(configuration)) {
				result.add(configuration);
			}
		}
		return result;
	}

	/** Returns {@link #registered}. */
	public boolean isRegistered() {
		return registered;
	}

	/** Marks this group as registered in a template. */
	public void setRegistered() {
		registered = true;
	}

	@Override
	public String toString() {
		return name;
	}
}
