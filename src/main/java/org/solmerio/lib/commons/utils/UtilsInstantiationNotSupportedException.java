package org.solmerio.lib.commons.utils;

/**
 * Thrown by the private constructors of classes with static helpers only.
 */
public class UtilsInstantiationNotSupportedException extends UnsupportedOperationException {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UtilsInstantiationNotSupportedException() {
		super("Utility classes must not be instantiated");
	}
}
