package org.solmerio.engine.service.shared;

/**
 * The HTTP methods that can be used for a request.
 */
public enum EHttpMethod {
	/**
	 * Constant names match the HTTP method tokens, so name() gives the request verb.
	 */
	GET,
	POST,
	DELETE,
	PUT,
	OPTIONS,
	HEAD,
	CONNECT,
	TRACE,
	PATCH
}
