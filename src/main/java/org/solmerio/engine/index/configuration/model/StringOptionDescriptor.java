/*
 * Describes a configuration option whose value is plain text; parseValue returns the input string
 * unchanged, so the stored value is exactly the text given.
 */
package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

/**
 * An option descriptor for strings.
 */
public class StringOptionDescriptor extends ConfigOptionDescriptorBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public StringOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Constructor */
	public StringOptionDescriptor(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		// The multilineText flag is passed on to the base class unchanged.
		super(name, description, multilineText, behaviour);
	}

	/**
	 * Constructor for deserialization.
	 */
	@JsonCreator
	public StringOptionDescriptor(@JsonProperty("name") String name,
			@JsonProperty("description") String description) {
		// Used when rebuilding a descriptor from JSON, where only the name and description are
		// read.
		super(name, description);
	}

	/** Returns the parsed value */
	@Override
	protected Object parseValue(String optionValue) {
		return optionValue;
	}

}
