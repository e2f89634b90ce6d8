package org.solmerio.engine.service.error;

import org.solmerio.engine.service.core.HttpQuery;

/** Thrown when a service does not support the HTTP method of a query (HTTP 405). */
public class MethodNotSupportedException extends ServiceException {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public MethodNotSupportedException(HttpQuery query) {
		super("Method " + query.getMethod() + " is not supported for " + query.getTarget());
	}

	/** {@inheritDoc} */
	@Override
	public int getHttpResponseCode() {
		return 405;
	}
}
