package org.solmerio.engine.index.configuration.instance;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for client and server configuration items.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public abstract class ConfigurableObjectBase implements Serializable {

	/**
	 * ID for serialization.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Key for options collection.
	 */
	public static final String OPTIONS_PROPERTY = "options";

	/**
	 * Options that have been configured for this item.
	 * <p>
	 * The Map is ordered, so the options keep a determined order.
	 * <p>
	 * The Map values are represented as Strings; the type of an option
	 * is known through the {@link ConfigOptionDescriptorBase}.
	 */
	@JsonProperty(OPTIONS_PROPERTY)
	private final @Nullable LinkedHashMap<String, String> options = new LinkedHashMap<>();

	/**
	 * Returns an unmodifiable view for the names of all set options.
	 */
	public UnmodifiableSet<String> getOptionNames() {
		// The field is declared nullable, so readers guard against a missing map; the mutating
		// methods below do not.
		if (options == null) {
			return CollectionUtils.emptySet();
		}
		// A read-only view over the live key set, so later option changes show through it.
		return CollectionUtils.asUnmodifiable(options.keySet());
	}

	/**
	 * Returns the value for an option. The returned value must be properly
	 * converted, i.e., depending on the context where this method is called,
	 * the type must be retrieved an the value must be converted to this type.
	 * In case the value is <code>null</code>, the default value of the option's
	 * {@link ConfigOptionDescriptorBase} should be used.
	 */
	public @Nullable String getOptionValue(String optionName) {
		if (options == null) {
			return null;
		}
		return options.get(optionName);
	}

	/**
	 * Sets the option with name <code>optionName</code> to
	 * <code>optionValue</code> which should be in a convertible format.
	 */
	public void setOptionValue(String optionName, String optionValue) {
		// Replacing the value of an existing key keeps its position in the insertion order.
		options.put(optionName, optionValue);
	}

	/** Removes all options with the given names from the {@link #options}-Map. */
	public void removeOptions(Set<String> optionNames) {
		// Removing through the key-set view removes the whole entries from the map.
		options.keySet().removeAll(optionNames);
	}

	/** Removes an option with the given name from the {@link #options}-Map. */
	public void removeOption(String optionName) {
		options.remove(optionName);
	}

	/**
	 * Returns the option map for this connector. This is the raw underlying map
	 * that contains the string values. This may be a live view. This is should be used
	 * only for backend calculations <b>not the web UI</b>, where
	 * {@link org.solmerio.engine.index.shared.config.UIOptionDescriptor}s need to
	 * be used.
	 */
	public @Nullable Map<String, String> getOptions() {
		// Returns the map itself, so writes through it change this object.
		return options;
	}

	/**
	 * Sort the value map according to the given order of {@link ConfigOptionDescriptorBase}s.
	 * <p>
	 * <b>Note:</b> Descriptors not represented in the value map are ignored, the value map is not getting
	 * populated using the descriptors in any way!
	 *
	 * @param configOptionsInDesiredOrder a list of the configuration options in the order the value map should be sorted by
	 */
	public void sortOptionMap(List<ConfigOptionDescriptorBase> configOptionsInDesiredOrder) {
		// Descriptors are matched to options by name only.
		List<String> keysInDesiredOrder = configOptionsInDesiredOrder.stream()
				.map(ConfigurationItemBase::getName)
				.toList();

		Map<String, String> orderedOptionsMap = new LinkedHashMap<>();
		for (String key : keysInDesiredOrder) {
			// Each listed key is removed and re-added at the end, so unlisted options keep their
			// relative order at the front. Example: options x, a, b with descriptor order b, a end
			// up as x, b, a.
			if (options.containsKey(key)) {
				orderedOptionsMap.put(key, options.get(key));
				options.remove(key);
			}
		}
		options.putAll(orderedOptionsMap);
	}
}
