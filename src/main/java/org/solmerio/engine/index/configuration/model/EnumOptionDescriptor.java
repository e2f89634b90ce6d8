package org.solmerio.engine.index.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Optiondescriptor for enum options. Uses the simple class name as type name.
 */
public class EnumOptionDescriptor extends ConfigOptionDescriptorBase {

	/** Version ID */
	private static final long serialVersionUID = 1L;

	/** The enum constants that can be used as values. */
	@JsonProperty("enumConstants")
	private List<Enum<?>> enumConstants;

	/** Creates a new Enum option descriptor from the given config exposed annotation */
	public EnumOptionDescriptor(ConfigExposed annotation, Field field) {
		// The type name is the enum's simple class name. The super call must come first, so the
		// enum check can only run after it.
		super(annotation, field, field.getType().getSimpleName());
		// Guards the cast below: getEnumConstants returns null for a non-enum type.
		CCSMAssert.isTrue(Enum.class.isAssignableFrom(field.getType()), "This descriptor can only be used with enums");
		enumConstants = Arrays
				.asList((Enum<?>[]) field.getType().getEnumConstants());
	}

	/** {@inheritDoc} */
	@Override
	protected Object parseValue(String optionValue) {
		for (Enum<?> constant : enumConstants) {
			// Matches on name() ignoring case, so "foo" and "FOO" both select FOO. A null input
			// never matches.
			if (constant.name().equalsIgnoreCase(optionValue)) {
				return constant;
			}
		}
		// Reached for any unmatched value, including null and the empty string.
		throw new IllegalArgumentException("Unknown enum: " + optionValue);
	}
}
