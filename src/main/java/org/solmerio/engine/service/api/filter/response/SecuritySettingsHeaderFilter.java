/*
 * Adds browser security headers to each response this JAX-RS response filter runs on, with no
 * dependence on the request.
 */
package org.solmerio.engine.service.api.filter.response;

import jakarta.annotation.Priority;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.ext.Provider;

/**
 * Filter that sets headers to prevent attacks via the client's browser (e.g. Cross-Site-Scripting).
 */
@Provider
@Priority(3000)
public class SecuritySettingsHeaderFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) {
		// putSingle replaces any value a resource already set for this header, so these fixed
		// values take effect.
		response.getHeaders().putSingle("X-Content-Type-Options", "nosniff");
		response.getHeaders().putSingle("Content-Security-Policy",
				"default-src 'self'; " +
						"script-src 'self'; " +
						"font-src 'self' data:; " +
						"frame-src 'self' www.youtube.com; " +
						"img-src 'self' data: https://secure.gravatar.com/; " +
						"style-src 'self' 'unsafe-inline'");
		response.getHeaders().putSingle("X-XSS-Protection", "1; mode=block");
	}
}
