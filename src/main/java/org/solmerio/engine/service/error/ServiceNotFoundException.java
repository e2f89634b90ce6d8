package org.solmerio.engine.service.error;

/** Thrown when no service or project is found for a request (HTTP 404). */
public class ServiceNotFoundException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ServiceNotFoundException(String message) {
		super(message);
	}

	/** Constructor. */
	public ServiceNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	/** {@inheritDoc} */
	@Override
	public int getHttpResponseCode() {
		return 404;
	}
}
