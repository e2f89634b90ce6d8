package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * An option descriptor for pair lists mapping strings to strings, written as
 * {@code key->value, key->value}.
 */
public class StringValuePairListOptionDescriptor extends PairListOptionDescriptorBase<String> {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public StringValuePairListOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, String.class);
	}

	/** Parses the given string to a pair list of strings. */
	public static PairList<String, String> parseFromString(String optionValue) throws ProjectConfigurationException {
		return parseFromString(optionValue, value -> value);
	}

	/** Returns the value unchanged. */
	@Override
	protected String parseSecond(String optionValue) {
		return optionValue;
	}
}
