/*
 * After each response is produced, asks the authentication request handler of the injected static
 * service context to update the session expiration, passing both the request and the response.
 */
package org.solmerio.engine.service.api.filter.response;

import jakarta.annotation.Priority;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Priorities;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.handler.IStaticServiceContext;

/**
 * Reset the session expiration time.
 */
@Provider
@Priority(Priorities.AUTHENTICATION)
public class UpdateSessionExpirationFilter implements ContainerResponseFilter {

	@Context
	private IStaticServiceContext staticServiceContext;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) {
		try {
			staticServiceContext.getAuthenticationRequestHandler().updateSessionExpiration(requestContext, response);
		} catch (StorageException e) {
			// A StorageException from the update is wrapped in InternalServerErrorException, so
			// the client receives a 500 instead of a response whose session was not extended.
			throw new InternalServerErrorException(e);
		}
	}
}
