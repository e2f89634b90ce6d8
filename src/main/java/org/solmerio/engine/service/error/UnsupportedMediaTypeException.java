package org.solmerio.engine.service.error;

/** Thrown when the request has a content type the service does not accept (HTTP 415). */
public class UnsupportedMediaTypeException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public UnsupportedMediaTypeException(String message) {
		super(message);
	}

	/** Constructor. */
	public UnsupportedMediaTypeException(String message, Throwable cause) {
		super(message, cause);
	}

	/** {@inheritDoc} */
	@Override
	public int getHttpResponseCode() {
		return 415;
	}
}
