/*
 * Logs an error-level deprecation notice with the HTTP method and request path each time a request
 * passes through. LegacyServiceFeature registers it only on legacy API methods, and it never
 * aborts or changes the request.
 */
package org.solmerio.engine.service.api.filter.request;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link ContainerRequestFilter} to notify users of legacy methods.
 */
public class LegacyServiceErrorFilter implements ContainerRequestFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		// The path comes from UriInfo.getPath, so it is relative to the application base URI.
		LOGGER.error("Service " + requestContext.getMethod() + " " + requestContext.getUriInfo().getPath() + " " +
				"is deprecated and will be removed in a future version of Melnevo. " +
				"Please refer to the API Reference for alternatives.");
	}
}
