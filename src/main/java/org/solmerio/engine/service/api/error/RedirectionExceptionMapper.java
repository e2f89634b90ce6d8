package org.solmerio.engine.service.api.error;

import jakarta.ws.rs.RedirectionException;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

/**
 * Exception mapper for {@link RedirectionException}s.
 */
@Provider
public class RedirectionExceptionMapper implements ExceptionMapper<RedirectionException> {

	/** Returns the redirection response from the given exception */
	@Override
	public Response toResponse(RedirectionException exception) {
		// The response carried by the exception is returned as is, so its status and headers reach
		// the client unchanged.
		return exception.getResponse();
	}

}
