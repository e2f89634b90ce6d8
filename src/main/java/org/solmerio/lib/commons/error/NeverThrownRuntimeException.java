package org.solmerio.lib.commons.error;

/**
 * An exception type for type parameters of exceptions where no exception is thrown. It cannot be created.
 */
public final class NeverThrownRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private NeverThrownRuntimeException() {
		// never created
	}
}
