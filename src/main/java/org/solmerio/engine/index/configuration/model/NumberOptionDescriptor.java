package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.function.Function;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * An option descriptor for numbers.
 */
public class NumberOptionDescriptor<T extends Number> extends ConfigOptionDescriptorBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Maps the string representation to the corresponding number. */
	@JsonIgnore
	private final Function<String, T> mapper;

	/** Whether the value lies in a field of a primitive type, which can't be cleared. */
	@JsonIgnore
	private final boolean primitive;

	/** Constructor */
	public NumberOptionDescriptor(ConfigExposed annotation, Field field, Function<String, T> mapper) {
		super(annotation, field);
		this.mapper = mapper;
		this.primitive = field.getType().isPrimitive();
	}

	/** Constructor */
	public NumberOptionDescriptor(String name, String description, IConfigOptionDescriptorBehaviour behaviour,
			Function<String, T> mapper) {
		super(name, description, false, behaviour);
		this.mapper = mapper;
		this.primitive = false;
	}

	/** Constructor for deserialization. */
	@JsonCreator
	public NumberOptionDescriptor(@JsonProperty("name") String name,
			@JsonProperty("description") String description) {
		super(name, description);
		// Descriptors built this way have no mapper, so they have no way to turn a string into a
		// number.
		this.mapper = null;
		this.primitive = false;
	}

	/** Method to properly handle {@code null} values. */
	@Override
	public void setValue(String optionValue) throws ProjectConfigurationException {
		validateValue(optionValue);
		// A null or empty input clears the stored value instead of parsing it. A primitive field, which
		// can't hold null, keeps its value.
		if (optionValue == null || optionValue.isEmpty()) {
			storeValue(primitive ? retrieveValue() : null);
		} else {
			storeValue(parseValue(optionValue));
		}
	}

	/** Returns the number value. */
	@Override
	protected T parseValue(String optionValue) throws ProjectConfigurationException {
		try {
			// Only NumberFormatException is turned into a configuration error. Other runtime
			// exceptions from the mapper propagate unchanged.
			return mapper.apply(optionValue);
		} catch (NumberFormatException e) {
			throw new ProjectConfigurationException("Invalid number for option " + getName() + ": " + optionValue, e);
		}
	}

}
