package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;

/**
 * An option descriptor for pair lists mapping strings to booleans, written as
 * {@code key->true, key->false}.
 */
public class BooleanValuePairListOptionDescriptor extends PairListOptionDescriptorBase<Boolean> {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public BooleanValuePairListOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field, Boolean.class);
	}

	/** Parses the value as boolean. */
	@Override
	protected Boolean parseSecond(String optionValue) throws ProjectConfigurationException {
		return BooleanOptionDescriptor.parseBoolean(optionValue, getName());
	}
}
