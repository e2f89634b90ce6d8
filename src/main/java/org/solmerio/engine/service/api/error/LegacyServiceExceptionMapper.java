/*
 * Turns a ServiceException into a JAX-RS response whose status comes from the exception's own HTTP
 * code, logging it before the base class builds the response.
 */
package org.solmerio.engine.service.api.error;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import org.solmerio.engine.service.error.ServiceException;

/**
 * Provides legacy title and message for backwards compatibility.
 */
@Provider
public class LegacyServiceExceptionMapper extends ExceptionMapperBase<ServiceException> {

	@Override
	public Response toResponse(ServiceException e) {
		// fromStatusCode maps a numeric code such as 404 to its Status constant, and gives null
		// for a code the enum does not list.
		Response.Status status = Response.Status.fromStatusCode(e.getHttpResponseCode());

		logException(e, status);

		return buildResponse(status, e);

	}
}
