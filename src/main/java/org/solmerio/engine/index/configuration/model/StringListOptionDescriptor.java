package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An option descriptor for string lists.
 */
public class StringListOptionDescriptor extends CollectionOptionDescriptorBase<List<String>> {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public StringListOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, "List<String>");
	}

	/** Constructor */
	public StringListOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, multilineText, behaviour);
	}

	/** Constructor for deserialization. */
	@JsonCreator
	public StringListOptionDescriptor(@JsonProperty("name") String name,
			@JsonProperty("description") String description) {
		super(name, description);
	}

	/** Returns the parsed value */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		// Parsing is delegated to the shared multi-value parser, so a list is produced directly.
		return CollectionUtils.parseMultiValueStringToList(optionValue, true);
	}

	/** Returns the list unchanged. */
	@Override
	protected List<String> convertFromList(List<String> value) {
		// The parsed list already has the target type, so no conversion is needed.
		return value;
	}

	/**
	 * Returns the value as string which uses the default toString
	 * representation.
	 */
	@Override
	public String retrieveValueAsString() {
		Object value = retrieveValue();
		// A missing value stays null rather than becoming an empty string.
		if (value == null) {
			return null;
		}
		// The brackets of List.toString are stripped. For example, [a, b] becomes "a, b" and an
		// empty list becomes "".
		return StringUtils.stripPrefix(StringUtils.stripSuffix(String.valueOf(value), "]"), "[");
	}

}
