package org.solmerio.engine.service.api.provider;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import org.solmerio.engine.index.run.worker.RecordingLoggerWrapper;
import org.solmerio.engine.service.api.factory.ServiceLoggerFactory;
import org.solmerio.engine.service.handler.IStaticServiceContext;

/**
 * Prepares the service logger for a request and attaches it to the request context.
 *
 * This is necessary to have the logger available before anything is executed in the request.
 *
 * This provider also stores the original request method as a request property.
 */
@Provider
@PreMatching
@Priority(1)
public class ServiceLoggingProvider implements ContainerRequestFilter {

	/** Key used for the request context property holding the original request method. */
	public static final String ORIGINAL_REQUEST_METHOD = "original-request-method";

	/**
	 * The static service context; used for recording service statistics.
	 */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** Filters the request context. */
	@Override
	public void filter(ContainerRequestContext requestContext) {
		// Pre-matching, so requests that match no resource are counted too.
		staticServiceContext.getServiceStatisticsRecorder().incServiceCalls();

		// A fresh logger per request; priority 1 lets it be attached before filters with larger
		// priority values, so they can already use it.
		RecordingLoggerWrapper logger = new RecordingLoggerWrapper();
		ServiceLoggerFactory.attachTo(requestContext, logger);
		// Captured before later pre-matching filters could call setMethod, so the method as
		// received stays available.
		requestContext.setProperty(ORIGINAL_REQUEST_METHOD, requestContext.getMethod());
	}

}
