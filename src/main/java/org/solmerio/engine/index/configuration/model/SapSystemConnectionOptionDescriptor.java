package org.solmerio.engine.index.configuration.model;

import java.lang.reflect.Field;

/**
 * An option descriptor for the connection to an SAP system, given by its identifier.
 */
public class SapSystemConnectionOptionDescriptor extends ConfigOptionDescriptorBase {

	/** The serial version UID */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public SapSystemConnectionOptionDescriptor(ConfigExposed annotation, Field field) {
		super(annotation, field);
	}

	/** Returns the connection with the given identifier. */
	@Override
	protected Object parseValue(String optionValue) {
		if (optionValue == null) {
			return new SapSystemConnection(null);
		}
		return new SapSystemConnection(optionValue.trim());
	}

	/** Returns the identifier of the connection. */
	@Override
	public String retrieveValueAsString() {
		return toIdentifier(retrieveValue());
	}

	/** Returns the identifier of the default connection. */
	@Override
	public String getDefaultValueAsString() {
		return toIdentifier(getDefaultValue());
	}

	/** Returns the identifier of the given connection, or null. */
	private static String toIdentifier(Object value) {
		if (value instanceof SapSystemConnection connection) {
			return connection.getConnectionIdentifier();
		}
		return null;
	}
}
