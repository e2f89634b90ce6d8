/*
 * Logs a warning with the HTTP method and request path for each request this filter is applied to,
 * without changing or aborting the request.
 */
package org.solmerio.engine.service.api.filter.request;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filter that outputs warnings in the log for every call to a legacy service
 */
public class LegacyServiceWarningFilter implements ContainerRequestFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {

		// The path is relative to the application base URI, so a GET to users logs "Service GET
		// users is deprecated...".
		LOGGER.warn("Service " + requestContext.getMethod() + " " + requestContext.getUriInfo().getPath()
				+ " is deprecated and will be removed in a future version of Melnevo. Please refer to the API Reference for alternatives.");
	}

}
