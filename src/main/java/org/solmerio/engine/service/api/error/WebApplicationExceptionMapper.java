package org.solmerio.engine.service.api.error;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Answers a {@link WebApplicationException} thrown by a service (e.g. a bad request, a missing permission or an
 * unknown project) with its own status, instead of the internal server error of {@link GenericExceptionMapper}.
 */
@Provider
public class WebApplicationExceptionMapper extends ExceptionMapperBase<WebApplicationException> {

	@Override
	public Response toResponse(WebApplicationException e) {
		Response.Status status = Response.Status.fromStatusCode(e.getResponse().getStatus());
		logException(e, status);
		return buildResponse(status, e);
	}
}
