package org.solmerio.engine.index.configuration.model;

/**
 * Defines where a {@link ConfigOptionDescriptorBase} stores its value and which type name it
 * reports, for options that are not backed by an annotated field.
 */
public interface IConfigOptionDescriptorBehaviour {

	/** Returns the stored value. */
	Object retrieveValue();

	/** Stores the given (parsed) value. */
	void storeValue(Object value);

	/** Returns the name of the option's type. */
	String getTypeName();
}
