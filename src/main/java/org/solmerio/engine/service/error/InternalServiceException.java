package org.solmerio.engine.service.error;

/** Thrown when a service fails internally (HTTP 500). */
public class InternalServiceException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public InternalServiceException(String message) {
		super(message);
	}

	/** Constructor. */
	public InternalServiceException(String message, Throwable cause) {
		super(message, cause);
	}

	/** {@inheritDoc} */
	@Override
	public int getHttpResponseCode() {
		return 500;
	}
}
