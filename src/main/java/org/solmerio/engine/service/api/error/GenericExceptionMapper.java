package org.solmerio.engine.service.api.error;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.ext.Provider;

import org.eclipse.jetty.io.EofException;

/**
 * Generic exception mapper for all {@link Throwable}s in case no more specific mapper is used.
 */
@Provider
public class GenericExceptionMapper extends ExceptionMapperBase<Throwable> {

	/** Default handling of exception resulting in an internal server error, logging at error level */
	@Override
	public Response toResponse(Throwable e) {
		// Client disconnects are logged only at debug level and produce no response entity at all.
		if (e instanceof EofException) {
			LOGGER.debug("Client unexpectedly terminated the connection.", e);
			return null;
		}

		// All other throwables are logged at error level with method and URI, then always mapped
		// to status 500.
		String message = "Critical error handling " + requestProvider.get().getMethod() + " request for '"
				+ requestProvider.get().getUriInfo().getRequestUri() + "': " + e.getMessage();
		LOGGER.error(message, e);

		return buildResponse(Status.INTERNAL_SERVER_ERROR, e);
	}

}
