package org.solmerio.engine.service.api.authentication;

import jakarta.annotation.Priority;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.SecurityContext;
import jakarta.ws.rs.ext.Providers;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.service.api.error.ExceptionMapperBase;
import org.solmerio.engine.service.api.util.JaxRsFormDataProvider;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceLogHandlerUtils;
import org.solmerio.engine.service.handler.ServiceStatisticsRecorder;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.net.UrlUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The AuthenticationFilter will be triggered for each resource request in the API, to make sure that the user is authenticated.
 */
@Priority(1000)
public class AuthenticationFilter implements ContainerRequestFilter {

	/** URL of the login page. */
	public static final String LOGIN_PAGE_URL = "login.html";

	/**
	 * {@link IStaticServiceContext} for the current singleton servlet instance.
	 */
	@Context
	private IStaticServiceContext staticServiceContext;

	/** {@link Providers} */
	@Context
	private Providers providers;

	/**
	 * {@link ResourceInfo} for the called resource. Used to determine the resource
	 * method when building the error response.
	 */
	@Context
	private ResourceInfo resourceInfo;

	/** {@inheritDoc} */
	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {
		SecurityContext securityContext = createVerifiedSecurityContext(requestContext);
		if (securityContext == null) {
			// abortWith skips the remaining filters and the resource method. The resource method
			// is passed so the error response matches that endpoint's format.
			requestContext.abortWith(handleUnauthenticatedUser(resourceInfo.getResourceMethod(), requestContext));
		}
		requestContext.setSecurityContext(securityContext);
	}

	/**
	 * Authenticates the given request. If authentication was successful, the user
	 * access statistics are updated.
	 *
	 * @return authenticated {@link BasicSecurityContext} or null if authentication
	 *         failed.
	 */
	private SecurityContext createVerifiedSecurityContext(ContainerRequestContext requestContext) {
		User user = authenticateUser(requestContext, staticServiceContext, providers);
		if (user == null) {
			return null;
		}
		// Statistics are only recorded after successful authentication, keyed by username and the
		// project derived from the request.
		IProjectId projectId = ServiceLogHandlerUtils.determineProject(requestContext);

		// update statistics
		ServiceStatisticsRecorder statisticsRecorder = staticServiceContext.getServiceStatisticsRecorder();
		statisticsRecorder.updateUserAccess(projectId, user.getUsername());
		// getHeaderString returns null when the client sends no User-Agent header.
		statisticsRecorder.updateUserAgent(user.getUsername(), requestContext.getHeaderString("User-Agent"));

		return new BasicSecurityContext(user);
	}

	/**
	 * Handles the case where a non-authenticated user requests a resource and
	 * creates the response denying the access.
	 * <p>
	 * Returns 401 for non-HTML requests. For HTML requests a redirect to the SSO
	 * or login page is sent, containing the current URL as a query parameter.
	 */
	private Response handleUnauthenticatedUser(Method resourceMethod, ContainerRequestContext requestContext) {
		String target = requestContext.getUriInfo().getRequestUri().toString();
		target = StringUtils.stripPrefix(target, requestContext.getUriInfo().getBaseUri().toString());
		if (HttpRequestUtils.isHtmlRequest(target)) {
			// Encoding keeps the target's own "?" and "&" from splitting the outer query string.
			String encodedTarget = UrlUtils.encodeQueryParameter(target);

			// The SSO handler's URL is used when it gives one. Otherwise the login page is used,
			// carrying the same encoded target.
			String redirectUrl = staticServiceContext.getSsoRedirectionHandler().getRedirectUrl(encodedTarget)
					.orElse(LOGIN_PAGE_URL + "?target=" + encodedTarget);
			// seeOther answers with 303, so the browser follows it with a GET.
			return Response.seeOther(parseToURI(redirectUrl))
					.build();
		}
		// Requests that are not HTML get 401 instead of a redirect.
		return ExceptionMapperBase.buildResponse(requestContext, resourceMethod, Response.Status.UNAUTHORIZED,
				new NotAuthorizedException("Not authorized!"));
	}

	/** Parse a {@link String} to an {@link URI}. */
	private static URI parseToURI(String redirectUrl) {
		try {
			return new URI(redirectUrl);
		} catch (URISyntaxException e) {
			// treated as a server error (5xx), not a client error (4xx)
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Tries to retrieve the currently logged-in user if there is any, or to
	 * authenticate via the current request otherwise.
	 */
	public static User getOrAuthenticateUser(ContainerRequestContext requestContext, IStaticServiceContext staticServiceContext, Providers providers) {
		// A user already set by an earlier filter is reused, which avoids authenticating the same
		// request twice.
		User user = getUser(requestContext);
		if (user != null) {
			return user;
		}
		return authenticateUser(requestContext, staticServiceContext, providers);
	}

	/** Authenticates the given request for the given configuration. */
	private static User authenticateUser(ContainerRequestContext requestContext, IStaticServiceContext staticServiceContext, Providers providers) {
		// The form data provider lets the handler read credentials sent as form parameters in the
		// request body.
		return staticServiceContext.getAuthenticationRequestHandler().authenticate(requestContext,
				new JaxRsFormDataProvider(requestContext, providers));
	}

	/**
	 * Retrieves the currently logged in user from the security context of the given
	 * request.
	 *
	 * @return null if not authenticated, the {@link User} otherwise
	 */
	public static User getUser(ContainerRequestContext requestContext) {
		SecurityContext securityContext = requestContext.getSecurityContext();
		// A null security context, or one of any other type, yields null.
		if (securityContext instanceof BasicSecurityContext) {
			return ((BasicSecurityContext) securityContext).getUserPrincipal().getUser();
		}
		return null;
	}

}
