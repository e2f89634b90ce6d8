package org.solmerio.engine.service.api.logging;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;
import jakarta.ws.rs.ext.Providers;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.run.worker.IRecordingLoggerWrapper;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.AuthenticationFilter;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceLogHandlerUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** Handles writing service logs for all requests. */
@Provider
public class ServiceLoggingFilter implements ContainerResponseFilter {

	/** Logger used for this class */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Key for a property that, if set, will contain a critical event message once
	 * the request has finished.
	 */
	private static final String CRITICAL_EVENT_MESSAGE_KEY = "melnevo-critical-event";

	/**
	 * Key for a property that, if set, will contain a rollback ID for critical
	 * events.
	 */
	private static final String ROLLBACK_ID_KEY = "melnevo-rollback-id";

	/**
	 * The static service context; used for user / log retrieval.
	 */
	@Context
	private IStaticServiceContext staticServiceContext;

	/**
	 * The JAX-RS provider instance; used for user retrieval
	 */
	@Context
	private Providers providers;

	/**
	 * The servlet request; this is possibly <code>null</code>.
	 */
	@Context
	private HttpServletRequest servletRequest;

	/** The resource information of the resource; used by the filter. */
	@Context
	private ResourceInfo resourceInfo;

	/** The request's logger. */
	@Context
	private IRecordingLoggerWrapper logger;

	/** Returns the correct logged user name depending on the given information. */
	public static String determineLoggedUserName(boolean includeUsername, String username, MetaIndex metaIndex) {
		// With user names enabled the name is logged as is; otherwise the same name and salt
		// always give the same pseudonym, so one user's requests stay linkable without showing the
		// name.
		if (includeUsername) {
			return username;
		}

		try {
			// The salt is appended after the name before hashing; changing the salt or the order
			// changes every pseudonym. The result is "anon-" followed by 32 hex digits.
			return "anon-" + DigestUtils.md5Hex(username + metaIndex.getUserPseudonymizationSalt());
		} catch (StorageException e) {
			// the salt could not be read, so no pseudonym can be built. Display anonymous instead.
			return "anonymous";
		}
	}

	/** Filters the request context. */
	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) {
		String target = requestContext.getUriInfo().getPath();
		// Requests whose path starts with "apple-touch-icon" produce no service log, interaction
		// log or critical event at all.
		if (target.startsWith("apple-touch-icon")) {
			return;
		}

		// Resolving the name may run authentication here if it has not happened yet; any failure
		// falls back to an anonymous marker.
		String username = getUsernameOrIpAddress(requestContext);
		String criticalEventMessage = getCriticalEventMessage(requestContext, response);
		UUID rollbackId = getCriticalEventRollbackId(requestContext);

		writeServiceLog(target, requestContext, username, logger, criticalEventMessage, staticServiceContext,
				rollbackId);
	}

	/**
	 * Determines and returns the {@link InternalProjectId} for the given information, or <code>null</code> if such an ID cannot
	 * be determined, such as when the project has been deleted.
	 */
	private static InternalProjectId determineInternalProjectId(ContainerRequestContext requestContext,
			IStaticServiceContext staticServiceContext) {
		try {
			IProjectId projectId = ServiceLogHandlerUtils.determineProject(requestContext);
			if (projectId == null) {
				return null;
			}
			Optional<ProjectInfo> project = staticServiceContext.getProjectIndex().tryResolveProject(projectId);
			// Projects being deleted or reanalyzed are treated like unknown projects and yield
			// null.
			if (!project.isPresent() || project.get().isDeletingOrReanalyzing()) {
				return null;
			}
			return project.get().getInternalId();
		} catch (NotFoundException | StorageException e) {
			// Lookup failures are logged and turned into null instead of propagating out of the
			// response filter.
			LOGGER.error("Error determining internal project ID from target " + requestContext.getUriInfo().getRequestUri()
					+ ": " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Writes a service log for the given request to the global or projects index - depending on the validity of the project
	 * id.
	 */
	private static void writeServiceLog(String target, ContainerRequestContext requestContext, String username,
			IRecordingLoggerWrapper logger, String criticalEventMessage, IStaticServiceContext staticServiceContext,
			UUID rollbackId) {
		int errorCount = logger.getMessageCount(ELogLevel.ERROR);
		int warningCount = logger.getMessageCount(ELogLevel.WARN);
		// One timestamp is shared by the interaction, short, detailed and critical event logs of
		// this request.
		long now = DateTimeUtils.millisNow();

		String loggedUsername = determineLoggedUserName(
				staticServiceContext.getServerConfiguration().isServiceLogIncludeUsers(), username,
				staticServiceContext.getMetaIndex());
		InternalProjectId projectId = determineInternalProjectId(requestContext, staticServiceContext);
		ServiceLogHandlerUtils.writeInteractionLog(projectId, now, target, logger.getLog4jMessages(),
				staticServiceContext.getIndexLayer());

		ShortServiceLog shortServiceLog = new ShortServiceLog(now, target, requestContext.getMethod(), loggedUsername,
				HttpRequestUtils.createParameterString(requestContext), errorCount, warningCount, projectId);

		DetailedServiceLog detailedServiceLog = null;
		// Full messages are stored only when at least one warning or error was recorded; otherwise
		// null is passed on.
		if (errorCount > 0 || warningCount > 0) {
			detailedServiceLog = new DetailedServiceLog(now, logger.getMessages());
		}

		// The critical event log is written in addition to the regular service log, which follows
		// in every case.
		if (criticalEventMessage != null) {
			ShortCriticalEventLog shortCriticalEventLog = new ShortCriticalEventLog(shortServiceLog, criticalEventMessage,
					projectId, rollbackId);
			ServiceLogHandlerUtils.writeCriticalEventLog(shortCriticalEventLog, detailedServiceLog,
					staticServiceContext.getIndexLayer(), projectId);
		}

		ServiceLogHandlerUtils.writeServiceLog(shortServiceLog, detailedServiceLog,
				staticServiceContext.getServerConfiguration().getServiceLogLevel(), staticServiceContext.getIndexLayer(),
				projectId);
	}

	/**
	 * Returns the critical event message that was set during the request, or
	 * <code>null</code> if there was no such message.
	 */
	private String getCriticalEventMessage(ContainerRequestContext requestContext, ContainerResponseContext response) {
		// Requests that matched no resource method never report a critical event.
		if (resourceInfo.getResourceMethod() == null) {
			// no matched resource method
			return null;
		}
		// Only 2xx statuses keep the message: 200 or 204 pass, while 302 or 500 drop it even if a
		// resource set one.
		if (Response.Status.Family.familyOf(response.getStatus()) != Response.Status.Family.SUCCESSFUL) {
			// Don't log critical events for any errored requests.
			return null;
		}
		// Null when never set or set to null; a non-String value under this key would fail the
		// cast.
		return (String) requestContext.getProperty(CRITICAL_EVENT_MESSAGE_KEY);
	}

	/** Returns the rollback ID for the request, which is used to display and annotate the critical event. */
	private static @Nullable UUID getCriticalEventRollbackId(ContainerRequestContext requestContext) {
		// May be null even when a critical event message is present.
		return (UUID) requestContext.getProperty(ROLLBACK_ID_KEY);
	}

	/**
	 * Tries to find the logged in user; returns the username if the user was successfully authenticated;
	 * otherwise, returns an anonymous marker containing the remote address, or <code>&lt;anonymous&gt;</code> if
	 * no servlet request is available or the server configuration forbids logging IP addresses.
	 */
	private String getUsernameOrIpAddress(ContainerRequestContext requestContext) {
		try {
			User user = AuthenticationFilter.getOrAuthenticateUser(requestContext, staticServiceContext, providers);
			if (user != null) {
				return user.getUsername();
			}
		} catch (RuntimeException e) {
			// Only runtime failures are caught; the request is still logged under the anonymous
			// marker below.
			LOGGER.error("Unexpected error occurred while authenticating the user", e);
		}

		if (servletRequest != null && staticServiceContext.getServerConfiguration().isServiceLogIncludeIp()) {
			return "<anonymous:" + servletRequest.getRemoteAddr() + ">";
		}

		return "<anonymous>";
	}

	/**
	 * Sets the critical event message.
	 *
	 * @param criticalEventMessage Message to display. Null if no critical event should be logged.
	 */
	public static void setCriticalEventMessage(ContainerRequestContext requestContext, String criticalEventMessage) {
		// Must happen while the request is processed, before the response filter reads it; passing
		// null suppresses the critical event.
		requestContext.setProperty(CRITICAL_EVENT_MESSAGE_KEY, criticalEventMessage);
	}

	/**
	 * Sets the rollback ID for the request, which is used to display and annotate the critical event.
	 */
	public static void setRollbackId(ContainerRequestContext requestContext, UUID rollbackId) {
		requestContext.setProperty(ROLLBACK_ID_KEY, rollbackId);
	}
}
