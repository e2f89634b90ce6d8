/*
 * Pre-matching request filter that creates a new profiler for each request and stores it in the
 * request context through ServiceProfilingFactory. Pre-matching filters all run before resource
 * matching and before any post-matching filter, so later filters and the resource can read the
 * profiler.
 */
package org.solmerio.engine.service.api.provider;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.ext.Provider;

import org.solmerio.engine.service.api.factory.ServiceProfilingFactory;
import org.solmerio.engine.service.handler.IServiceProfiler;
import org.solmerio.engine.service.handler.ServiceProfilingSupport;

/**
 * Java REST service provider that enables profiling for a service request.
 */
@Provider
@PreMatching
@Priority(2)
public class ServiceProfilingProvider implements ContainerRequestFilter {

	@Override
	public void filter(ContainerRequestContext requestContext) {
		// A new instance per request keeps profiling data from one request out of another.
		IServiceProfiler serviceProfiler = new ServiceProfilingSupport(requestContext);
		ServiceProfilingFactory.attachTo(requestContext, serviceProfiler);
	}

}
