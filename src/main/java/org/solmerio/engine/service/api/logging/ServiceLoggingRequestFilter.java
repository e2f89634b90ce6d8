package org.solmerio.engine.service.api.logging;

import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.PreMatching;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.Provider;
import jakarta.ws.rs.ext.Providers;

import java.io.IOException;
import java.net.URI;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.run.worker.RecordingLoggerWrapper;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.api.factory.ServiceLoggerFactory;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Filter that attaches the request info and a recording logger to the request, and logs information about the start
 * of a request to Melnevo.
 */
@Provider
@PreMatching
@Priority(1)
public class ServiceLoggingRequestFilter implements ContainerRequestFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Name of the property that holds the original request method when using the {@code X-Http-Method-Override}
	 * header field.
	 */
	public static final String ORIGINAL_REQUEST_METHOD = "original-request-method";

	/**
	 * Marker for request start log entries.
	 */
	private static final Marker REST_API_REQUEST_START_MARKER = MarkerManager.getMarker("RequestStart");

	/**
	 * Dedicated logger for important requests. Contains just one line per Melnevo REST API request, excluding
	 * request/response bodies and files.
	 */
	/* package */ static final Logger REST_API_REQUEST_LOGGER = LogManager.getLogger("melnevo-rest-api-requests");

	/**
	 * Key to add the unique ID of the current request to {@link ThreadContext}. This field marks every log entry that
	 * is part of processing a single request.
	 */
	/* package */ static final String THREAD_CONTEXT_REQUEST_UUID_FIELD = "requestUUID";

	/**
	 * Key to add the username to {@link ThreadContext}. This field marks logs with the current username.
	 */
	/* package */ static final String THREAD_CONTEXT_USERNAME_FIELD = "username";

	/**
	 * Key to add the user's IP address to {@link ThreadContext}. This field marks logs with the user's IP address.
	 */
	/* package */ static final String THREAD_CONTEXT_IP_ADDRESS_FIELD = "ip";

	@Context
	private IStaticServiceContext staticServiceContext;

	@Context
	private Providers providers;

	@Context
	private HttpServletRequest servletRequest;

	@Override
	public void filter(ContainerRequestContext requestContext) throws IOException {

		// This filter runs pre-matching, so the counter includes requests that later fail routing
		// or authorization.
		staticServiceContext.getServiceStatisticsRecorder().incServiceCalls();

		// Arguments are evaluated left to right, so the username lookup (which may authenticate)
		// runs before System.nanoTime(). The measured request time therefore excludes that
		// authentication.
		RequestInfo requestInfo = new RequestInfo(UUID.randomUUID().toString(),
				EnumUtils.valueOf(EHttpMethod.class, requestContext.getMethod()), requestContext.getUriInfo().getRequestUri(), determineLoggedUserName(requestContext),
				getLoggedIpAddress(), requestContext.getHeaderString("User-Agent"), System.nanoTime());
		// The response filter reads this object back under RequestInfoFactory.KEY to compute
		// timing and log fields.
		RequestInfoFactory.attachTo(requestContext, requestInfo);

		// These keys are thread-local. The response filter removes them, so values do not leak
		// into the next request on this thread.
		ThreadContext.put(THREAD_CONTEXT_REQUEST_UUID_FIELD, requestInfo.requestId());
		ThreadContext.put(THREAD_CONTEXT_USERNAME_FIELD, requestInfo.username());
		ThreadContext.put(THREAD_CONTEXT_IP_ADDRESS_FIELD, requestInfo.ipAddress());

		// Suppliers defer argument evaluation until the logger actually accepts INFO for this
		// marker.
		REST_API_REQUEST_LOGGER.info(REST_API_REQUEST_START_MARKER,
				"Request=\"{} {}\", Request-ID=\"{}\", User=\"{}\", IP=\"{}\", User-Agent=\"{}\"",
				new Supplier[] { requestInfo::httpMethod, requestInfo::requestUri, requestInfo::requestId,
						requestInfo::username, requestInfo::ipAddress, requestInfo::userAgent });

		// A fresh recorder is created per request. The response filter's error and warning counts
		// depend on it starting empty.
		RecordingLoggerWrapper logger = new RecordingLoggerWrapper();
		ServiceLoggerFactory.attachTo(requestContext, logger);

		// If there is such a header field, the request method value is replaced with what is written there.
		// This makes the used request method less reliable to filter/group on in the service log.
		// We just add the information here again.
		requestContext.setProperty(ORIGINAL_REQUEST_METHOD, requestContext.getMethod());
	}

	/** Determine the username for the logged user. */
	private @Nullable String getUsername(ContainerRequestContext requestContext) {
		// Only runtime exceptions are caught. Failed or absent authentication yields null, which
		// is later logged as "anonymous".
		try {
			User user = AuthenticationFilter.getOrAuthenticateUser(requestContext, staticServiceContext, providers);
			if (user == null) {
				return null;
			}
			return user.getUsername();
		} catch (RuntimeException e) {
			// Be lenient to all exceptions here (such as NPE, IndexOutOfBounds, ...)
			// In case any occur, we still want to be able to write the service logs.
			LOGGER.error("Unexpected error occurred while authenticating the user", e);
			return null;
		}
	}

	/** Get the IP address to be logged for the current request (if allowed). */
	private @NonNull String getLoggedIpAddress() {
		// servletRequest can be null, and the configuration may forbid IPs. Either case logs a
		// fixed placeholder, never null.
		if (servletRequest != null && staticServiceContext.getServerConfiguration().isServiceLogIncludeIp()) {
			return servletRequest.getRemoteAddr();
		}
		return "<unknown>";
	}

	/**
	 * Determine the username to be logged for the service log, based on the server configuration.
	 */
	private @NonNull String determineLoggedUserName(ContainerRequestContext requestContext) {
		// The username is determined even when pseudonymized, because the pseudonym is derived
		// from it.
		return determineLoggedUserName(staticServiceContext.getServerConfiguration().isServiceLogIncludeUsers(),
				getUsername(requestContext), staticServiceContext.getMetaIndex());
	}

	/**
	 * Determine the username to be logged: the plain username, a salted pseudonym, or {@code "anonymous"} if no
	 * username is known or the pseudonym cannot be computed.
	 */
	public static @NonNull String determineLoggedUserName(boolean includeUsername, @Nullable String username,
			MetaIndex metaIndex) {
		// Example: if includeUsername is false, username "u1" and salt s give "anon-" plus the 32
		// hex digits of md5("u1" + s). The same user gets the same pseudonym on one server but a
		// different one on another.
		String loggedUserName = null;
		if (username != null) {
			if (includeUsername) {
				loggedUserName = username;
			} else {
				// Append salt to ensure generated hashes stay consistent, but are different for each server
				try {
					loggedUserName = "anon-"
							+ DigestUtils.md5Hex(username + metaIndex.getUserPseudonymizationSalt());
				} catch (StorageException e) {
					// Be lenient to exceptions here.
					LOGGER.error("Unexpected error occurred while determining username.", e);
				}
			}
		}
		// This covers both a null username and a failed salt lookup; the flag makes no difference
		// then.
		if (loggedUserName == null) {
			loggedUserName = "anonymous";
		}
		return loggedUserName;
	}

	/** Record for holding data on request start. */
	private record RequestInfo(
			String requestId,
			EHttpMethod httpMethod,
			URI requestUri,
			String username,
			String ipAddress,
			String userAgent,
			long startTime
	) implements IRequestInfo {

		@Override
		public long timeSinceRequestStartInNanoseconds() {
			// Only differences of nanoTime within one JVM are meaningful. A start of 1,000 and a
			// current value of 2,500,001,000 mean 2.5 s elapsed.
			return System.nanoTime() - startTime();
		}

	}
}
