package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;

/**
 * Option descriptor for JSON string values, which will be read as structured
 * JSON in the back end.
 */
public class JsonOptionDescriptor extends ConfigOptionDescriptorBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public JsonOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Constructor */
	public JsonOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour) {
		// The true argument occupies the position of the multiline-text flag, as in
		// StringOptionDescriptor.
		super(name, description, true, behaviour);
	}

	/** Constructor for deserialization. */
	@JsonCreator
	public JsonOptionDescriptor(@JsonProperty("name") String name,
			@JsonProperty("description") String description) {
		super(name, description);
	}

	/** Returns the parsed value */
	@Override
	protected Object parseValue(String optionValue) {
		// The value is kept as the raw JSON string. Any structured reading happens elsewhere.
		return optionValue;
	}

}
