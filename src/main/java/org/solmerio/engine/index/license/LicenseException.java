package org.solmerio.engine.index.license;

/** Thrown when a license can not be read or verified. */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public LicenseException(String message) {
		super(message);
	}

	/** Constructor. */
	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
