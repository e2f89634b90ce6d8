package org.solmerio.engine.service.api.error;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import jakarta.inject.Provider;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.ResponseBuilder;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.Response.Status.Family;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.logging.UncriticalStatusCode;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.badge.BadgeCreatorBase;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.EofException;

/**
 * Abstract base class for all {@link ExceptionMapper}s.
 */
public abstract class ExceptionMapperBase<T extends Throwable> implements ExceptionMapper<T> {

	/** The logger shared by all exception mappers. */
	protected static final Logger LOGGER = LogManager.getLogger();

	/** Set of HTTP error code families */
	public static final ImmutableSet<Status.Family> ERROR_STATUS_FAMILIES = Sets.immutableEnumSet(
			Family.CLIENT_ERROR, Family.SERVER_ERROR);

	/** The parameter that will be added to a media type to mark an exception. */
	public static final String EXCEPTIONAL_PARAMETER = "exceptional";

	/** The {@link MediaType} for an exceptional text/plain media type. */
	private static final MediaType TEXT_PLAIN_EXCEPTION_TYPE = new MediaType(MediaType.TEXT_PLAIN_TYPE.getType(),
			MediaType.TEXT_PLAIN_TYPE.getSubtype(), Map.ofEntries(Map.entry(EXCEPTIONAL_PARAMETER, "true")));

	/** Context element giving access to the current request */
	@Context
	protected Provider<ContainerRequestContext> requestProvider;

	/** Context element to get information on the resource method handling the request */
	@Context
	protected Provider<ResourceInfo> resourceInfoProvider;

	/**
	 * Resolves the current request and resource method through the injected providers, then
	 * delegates to the static variant.
	 */
	protected Response buildResponse(Status httpStatusCode, T e) {
		ContainerRequestContext requestContext = requestProvider.get();
		Method resourceMethod = resourceInfoProvider.get().getResourceMethod();
		return buildResponse(requestContext, resourceMethod, httpStatusCode, e);
	}

	/**
	 * response builder for exceptions thrown and unhandled by the resource methods. Dispatches to the proper generation
	 * of errors pages for both html and text.
	 *
	 * @param requestContext                  the {@link ContainerRequestContext}
	 * @param resourceMethod                  the {@link Method}. Can be <code>null</code>
	 * @param httpStatusCode                  the desired HTTP status code to send
	 * @param e                               The exception thrown from the resource method (or one of its
	 *                                        (sub)-resources)
	 */
	public static <T extends Throwable> Response buildResponse(ContainerRequestContext requestContext,
			Method resourceMethod, Status httpStatusCode, T e) {
		ResponseBuilder errorResponse = Response.status(httpStatusCode);

		Optional<Badge> badge = Optional.empty();
		// The resource method may be null; then no annotation lookup happens and no badge is
		// produced.
		if (resourceMethod != null) {
			badge = ServiceAnnotationUtils.getMethodAnnotation(Badge.class, resourceMethod);
		}

		// This check precedes the badge check, so a 404 on an HTML path gets the HTML page even
		// for badge methods.
		if (httpStatusCode == Status.NOT_FOUND && HttpRequestUtils.isHtmlRequest(
				requestContext.getUriInfo().getPath())) {
			errorResponse.type(MediaType.TEXT_HTML_TYPE).entity(HttpRequestUtils.getHttp404ErrorPageHtml(requestContext));
		} else if (badge.isPresent()) {
			// Badge responses skip errorResponse and build their own SVG response with the same
			// status.
			return buildBadgeResponse(httpStatusCode, e);
		} else {
			// The exceptional=true media type parameter marks this text/plain body as an error,
			// not a regular result.
			errorResponse.type(TEXT_PLAIN_EXCEPTION_TYPE).entity(
					HttpRequestUtils.getHttpExceptionPage(requestContext, httpStatusCode, e));
		}

		return errorResponse.build();
	}

	/** Generate a badge for errors with a method annotated with {@link Badge} */
	private static <T extends Throwable> Response buildBadgeResponse(
			Status httpStatusCode, T e) {
		byte[] badge;

		// Add hints for the most common errors
		if (httpStatusCode == Status.UNAUTHORIZED) {
			badge = BadgeCreatorBase.createUnauthorizedBadge();
		} else if (httpStatusCode == Status.FORBIDDEN) {
			badge = BadgeCreatorBase.createInsufficientRightsBadge();
		} else {
			// Any other status shows the exception message, which is null for exceptions created
			// without one.
			badge = BadgeCreatorBase.createErrorBadgeWithMessage(e.getMessage());
		}

		return Response.status(httpStatusCode).type("image/svg+xml").entity(badge).build();
	}

	/**
	 * Report the error in the log file. Will skip logging for some non-critical exceptions and for connections
	 * terminated by the client.
	 */
	protected void logException(Exception e, Status status) {
		// The skip check runs first, so the annotation lookup only happens for responses that are
		// logged.
		if (shouldSkipLoggingException(e, status)) {
			return;
		}

		List<UncriticalStatusCode> uncriticalStatusCodes = ServiceAnnotationUtils.getMethodAnnotations(
				resourceInfoProvider.get(), UncriticalStatusCode.class);

		// The first UncriticalStatusCode annotation whose value equals the status sets the level;
		// without a match, ERROR is used.
		ELogLevel logLevel = uncriticalStatusCodes.stream()
				.filter(uncriticalStatusCode -> uncriticalStatusCode.value() == status)
				.findFirst().map(UncriticalStatusCode::logLevel)
				.orElse(ELogLevel.ERROR);

		LOGGER.log(logLevel.getLog4JLevel(), getLogMessage(status, e), e);
	}

	/**
	 * Returns whether logging should be skipped for the given exception and status.
	 */
	private boolean shouldSkipLoggingException(Exception e, Status status) {

		// Skip 404 for HEAD requests
		if (getRequestHttpMethod() == HttpMethod.HEAD && status == Status.NOT_FOUND) {
			return true;
		}

		// A client closing the connection is never logged here, whatever the status.
		if (e instanceof EofException) {
			return true;
		}

		// Skip logging everything but error status codes
		return !ERROR_STATUS_FAMILIES.contains(status.getFamily());
	}

	private HttpMethod getRequestHttpMethod() {
		// The HEAD check relies on this request property; getMethod() of the context is not
		// consulted.
		String originalRequestMethod = (String) requestProvider.get()
				.getProperty("original-request-method");
		return HttpMethod.fromString(originalRequestMethod);
	}

	/**
	 * Returns the full log message for given exception.
	 */
	private static String getLogMessage(Status status, Exception e) {
		// For example, status 404 with message "x" gives "Status 404 Not Found: x".
		return "Status " + status.getStatusCode() + " " + status.getReasonPhrase() + ": " + e.getMessage();
	}

}
