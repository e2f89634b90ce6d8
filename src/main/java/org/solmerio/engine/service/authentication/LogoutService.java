/*
 * Handles a POST that ends the caller's session: it builds an empty 204 response, lets the
 * authentication request handler remove the session cookie using the global session index and the
 * message broker, optionally writes an audit entry with the username, and returns the response.
 */
package org.solmerio.engine.service.authentication;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.logging.AuditLogs;

/** Ends the session of the current user: removes its session and the session cookie (see {@link LoginService}). */
@Path("api/auth/logout")
public class LogoutService extends ApiBase {

	/** Performs the logout. */
	@POST
	@Operation(summary = "Performs the logout of a user.", description = "Removes the session of the current user "
			+ "and its session cookie.")
	@RequiresNoPermission
	public Response performLogout(@Context ContainerRequestContext requestContext, @Context HttpHeaders httpHeaders)
			throws StorageException {
		// The builder exists before the cookie removal because it is handed to that call, and it
		// is built only afterwards.
		Response.ResponseBuilder responseBuilder = Response.noContent();
		serviceInfo.getAuthenticationRequestHandler().removeSessionCookie(requestContext, responseBuilder, httpHeaders,
				openGlobalIndex(SessionIndex.class), serviceInfo.getMessageBroker());
		// Usernames reach the audit log only if the server configuration includes users in service
		// logs, which is true by default.
		if (serviceInfo.getServerConfiguration().isServiceLogIncludeUsers()) {
			AuditLogs.userLogout(getUser().getUsername());
		}
		return responseBuilder.build();
	}
}
