package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * An option descriptor for the account whose credentials a connector uses.
 */
public class AccountCredentialsOptionDescriptor extends ConfigOptionDescriptorBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public AccountCredentialsOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Returns the account for the given identifier, or null for an empty value. */
	@Override
	protected Object parseValue(String optionValue) {
		if (StringUtils.isEmpty(optionValue)) {
			return null;
		}
		return new AccountCredentials(optionValue.trim());
	}
}
