package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An option descriptor for string sets.
 */
public class StringSetOptionDescriptor extends CollectionOptionDescriptorBase<Set<String>> {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public StringSetOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, "Set<String>");
	}

	/** Constructor for deserialization. */
	@JsonCreator
	public StringSetOptionDescriptor(@JsonProperty("name") String name,
			@JsonProperty("description") String description) {
		super(name, description);
	}

	/** Returns the entries as set, keeping their order. */
	@Override
	protected Set<String> convertFromList(List<String> value) {
		return new LinkedHashSet<>(value);
	}

	/** Returns the entries joined by ", ". */
	@Override
	public String retrieveValueAsString() {
		Object value = retrieveValue();
		if (value == null) {
			return null;
		}
		return String.join(", ", ((Set<?>) value).stream().map(String::valueOf).toList());
	}
}
