package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for options whose value is a collection of strings, given as one string with the
 * entries separated by commas or new lines.
 */
public abstract class CollectionOptionDescriptorBase<T extends Collection<String>> extends ConfigOptionDescriptorBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	protected CollectionOptionDescriptorBase(ConfigExposed annotation, Field field, String typeName) {
		super(annotation, field, typeName);
	}

	/** Constructor */
	protected CollectionOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	/** Constructor for deserialization. */
	protected CollectionOptionDescriptorBase(String name, String description) {
		super(name, description);
	}

	/** Returns the parsed value */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return convertFromList(parseStringToListOfStrings(optionValue));
	}

	/** Converts the parsed list to the collection type of this option. */
	protected abstract T convertFromList(List<String> value);

	/**
	 * Parses a multi-value string (entries separated by commas or new lines) to a list of trimmed,
	 * non-empty strings.
	 */
	public static List<String> parseStringToListOfStrings(String optionValue) {
		return CollectionUtils.parseMultiValueStringToList(optionValue, true);
	}

	/** Returns the entries joined by ", ". */
	@Override
	public String getDefaultValueAsString() {
		Object defaultOptionValue = getDefaultValue();
		if (defaultOptionValue instanceof Collection<?> collection) {
			return String.join(", ", collection.stream().map(String::valueOf).toList());
		}
		return super.getDefaultValueAsString();
	}
}
