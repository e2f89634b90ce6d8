package org.solmerio.engine.service.api.filter.response;

import jakarta.annotation.Priority;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import org.solmerio.engine.service.handler.IServiceProfiler;

/**
 * Provides support for profiling requests making use of the injected
 * {@link IServiceProfiler}, which appends its results to the response.
 */
@Provider
@Priority(Priorities.HEADER_DECORATOR)
public class ServiceProfilingSupportFilter implements ContainerResponseFilter {

	@Context
	private IServiceProfiler serviceProfiler;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) {
		// Response filters run after the resource method, so profiling ends here. The results are
		// appended before the response is written.
		serviceProfiler.finishProfilingAndAppendResults(response);
	}
}
