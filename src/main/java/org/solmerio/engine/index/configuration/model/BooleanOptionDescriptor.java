package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * An option descriptor for booleans.
 */
public class BooleanOptionDescriptor extends ConfigOptionDescriptorBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public BooleanOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, "boolean");
	}

	/** Constructor */
	public BooleanOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour) {
		super(name, description, false, behaviour);
	}

	/** Constructor for deserialization. */
	@JsonCreator
	public BooleanOptionDescriptor(@JsonProperty("name") String name,
			@JsonProperty("description") String description) {
		super(name, description);
	}

	/** Returns the parsed value */
	@Override
	protected Object parseValue(String optionValue) throws ProjectConfigurationException {
		return parseBoolean(optionValue, getName());
	}

	/**
	 * Parses "true" or "false" (ignoring case and surrounding white space) and fails for any other
	 * value.
	 */
	public static boolean parseBoolean(String optionValue, String optionName) throws ProjectConfigurationException {
		if (optionValue != null) {
			String trimmed = optionValue.trim();
			if ("true".equalsIgnoreCase(trimmed)) {
				return true;
			}
			if ("false".equalsIgnoreCase(trimmed)) {
				return false;
			}
		}
		throw new ProjectConfigurationException("Invalid boolean value for option " + optionName + ": " + optionValue);
	}
}
