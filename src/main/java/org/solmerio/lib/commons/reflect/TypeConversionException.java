package org.solmerio.lib.commons.reflect;

/**
 * Thrown if a string cannot be converted to the requested type.
 */
public class TypeConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public TypeConversionException(String message) {
		super(message);
	}

	/** Constructor. */
	public TypeConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
