package org.solmerio.engine.service.error;

/** Thrown for a request with invalid or missing parameters (HTTP 400). */
public class BadRequestException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public BadRequestException(String message) {
		super(message);
	}

	/** Constructor. */
	public BadRequestException(String message, Throwable cause) {
		super(message, cause);
	}

	/** {@inheritDoc} */
	@Override
	public int getHttpResponseCode() {
		return 400;
	}
}
