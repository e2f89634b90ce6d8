package com.melnevo.service.authenticate;

import com.google.common.base.Preconditions;

import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import java.net.URI;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper methods for external authentication services.
 */
public abstract class SsoAuthenticationServiceBase extends ApiBase {

	/**
	 * Registers a new authentication token for the user with the session index and sets the correct cookies/headers.
	 */
	protected Response buildSsoResponse(User user, HttpHeaders httpHeaders, String redirectionTarget)
			throws StorageException {
		// A null or empty target falls back to dashboard.html.
		if (StringUtils.isEmpty(redirectionTarget)) {
			redirectionTarget = "dashboard.html";
		}

		Preconditions.checkNotNull(user);
		Preconditions.checkNotNull(httpHeaders);

		// Blocked users are rejected with 401 before any session is registered.
		if (AuthenticationManager.isDenyAll(user)) {
			throw new NotAuthorizedException("User " + user.getUsername()
					+ " has been blocked from logging in. Please contact your administrator.");
		}

		// The leading slash makes the target relative to the server root.
		Response.ResponseBuilder responseBuilder = createRedirectResponseBuilder("/" + redirectionTarget);

		SessionIndex sessionIndex = openGlobalIndex(SessionIndex.class);

		// The session cookie rides on the redirect, so the browser is logged in when it arrives at
		// the target.
		return serviceInfo.getAuthenticationRequestHandler().createSessionCookieHeader(user, responseBuilder,
				httpHeaders, serviceInfo.getServerConfiguration(), sessionIndex, true);
	}

	/**
	 * Generate redirect response to the login page with an error query parameter.
	 */
	protected static URI buildErrorURI(String uri) {
		// The argument becomes the error parameter value exactly as given, with no encoding here.
		return createRedirectUri("/login.html?error=" + uri, "");
	}

}
