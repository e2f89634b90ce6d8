package org.solmerio.engine.service.api.logging;

import jakarta.annotation.Priority;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerResponseContext;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.ResourceInfo;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

import java.util.Optional;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.util.Supplier;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.run.worker.IRecordingLoggerWrapper;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.error.ExceptionMapperBase;
import org.solmerio.engine.service.api.util.ServiceAnnotationUtils;
import org.solmerio.engine.service.handler.HttpRequestUtils;
import org.solmerio.engine.service.handler.IStaticServiceContext;
import org.solmerio.engine.service.handler.ServiceLogHandlerUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Filter that writes service log, detailed service logs and critical event logs.
 */
@Provider
@Priority(2)
public class ServiceLoggingResponseFilter implements ContainerResponseFilter {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * In case a request takes more than this number of seconds, it will be logged with warning level.
	 */
	private static final long LONG_REQUEST_WARNING_THRESHOLD_IN_SECONDS = Long.getLong("com.melnevo.long-request-warning-threshold-in-seconds", 60);

	private static final Marker REST_API_REQUEST_END_MARKER = MarkerManager.getMarker("RequestEnd");

	/**
	 * The request property key under which the critical event message is stored.
	 */
	private static final String CRITICAL_EVENT_MESSAGE_KEY = "melnevo-critical-event";

	/**
	 * The request property under which the rollback id is stored.
	 */
	private static final String ROLLBACK_ID_KEY = "melnevo-rollback-id";

	@Context
	private IStaticServiceContext staticServiceContext;

	@Context
	private ResourceInfo resourceInfo;

	@Context
	private IRecordingLoggerWrapper logger;

	@Context
	private IRequestInfo requestInfo;

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext response) {
		// The path is relative to the application base, which the prefix check below relies on.
		String target = requestContext.getUriInfo().getPath();

		// Requests starting with "apple-touch-icon" are not logged.
		if (target.startsWith("apple-touch-icon")) {
			return;
		}

		// The critical event is read before the service log is written, because writeServiceLog
		// needs it to decide on a critical event entry.
		String criticalEventMessage = getCriticalEventMessage(requestContext, response);
		UUID rollbackId = getCriticalEventRollbackId(requestContext);

		// Integer division truncates: 1,999,999 ns gives 1 ms.
		long requestTimeInMilliseconds = requestInfo.timeSinceRequestStartInNanoseconds() / 1000000;
		writeServiceLog(target, requestContext, logger, criticalEventMessage, staticServiceContext, rollbackId, requestInfo, requestTimeInMilliseconds);

		writeResponseLog(response, requestInfo, requestTimeInMilliseconds);

		// This runs last so that every log written above still carries the request ID, username
		// and IP.
		clearThreadContext();
	}

	/**
	 * One line per response keeps the ID, user, IP and timing together for line-based filtering.
	 */
	private static void writeResponseLog(ContainerResponseContext response, IRequestInfo requestInfo, long requestTimeInMilliseconds) {
		String message;
		Level logLevel;
		// The error status check comes first, so a slow failed request is logged at ERROR, not
		// WARN.
		if (ExceptionMapperBase.ERROR_STATUS_FAMILIES.contains(response.getStatusInfo().getFamily())) {
			message = "Failed response. See Melnevo service log for more details.";
			logLevel = Level.ERROR;
		} else if (requestTimeInMilliseconds > LONG_REQUEST_WARNING_THRESHOLD_IN_SECONDS * 1000) {
			message = "Successful response took more than " + LONG_REQUEST_WARNING_THRESHOLD_IN_SECONDS + " seconds.";
			logLevel = Level.WARN;
		} else {
			message = "Successful response.";
			logLevel = Level.INFO;
		}

		// We want a single log statement with all meta data so that filtering for grep/sed/perl really works
		ServiceLoggingRequestFilter.REST_API_REQUEST_LOGGER.log(logLevel, REST_API_REQUEST_END_MARKER,
				"Response=\"{} {}\", Status=\"{}\", Request-ID=\"{}\", User=\"{}\", IP=\"{}\", User-Agent=\"{}\", Request-Time=\"{}ms\": {}",
				new Supplier[] { requestInfo::httpMethod, requestInfo::requestUri, response::getStatus,
						requestInfo::requestId, requestInfo::username, requestInfo::ipAddress,
						requestInfo::userAgent, () -> requestTimeInMilliseconds, () -> message });
	}

	/**
	 * Parses the project parameter from the request. Does never throw any exception but instead returns null if
	 * {@link ServiceLogHandlerUtils#determineProject(ContainerRequestContext)} throws, or if no project can be
	 * determined.
	 */
	private static InternalProjectId determineInternalProjectId(ContainerRequestContext requestContext,
			IStaticServiceContext staticServiceContext) {
		try {
			IProjectId projectId = ServiceLogHandlerUtils.determineProject(requestContext);
			if (projectId == null) {
				// Some calls are not targeted at a specific project. We want to handle the case of a given but
				// invalid name here, in which case an exception is thrown above.
				return null;
			}
			Optional<ProjectInfo> project = staticServiceContext.getProjectIndex().tryResolveProject(projectId);
			// Projects being deleted or reanalyzed get null, so no log entries are attached to
			// them.
			if (!(project.isPresent()) || project.get().isDeletingOrReanalyzing()) {
				return null;
			}
			return project.get().getInternalId();
		} catch (NotFoundException | StorageException e) {
			LOGGER.error("Error determining internal project ID from target " + requestContext.getUriInfo().getRequestUri() + ": " +
					e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Writes the interaction log, the service log and, if applicable, the detailed service log and the critical event
	 * log for the request.
	 */
	private static void writeServiceLog(String target, ContainerRequestContext requestContext,
										IRecordingLoggerWrapper logger, String criticalEventMessage, IStaticServiceContext staticServiceContext,
										UUID rollbackId, IRequestInfo requestInfo, long requestTimeInMilliseconds) {
		// The counts are taken from this request's recorder before any log is written.
		int errorCount = logger.getMessageCount(ELogLevel.ERROR);
		int warningCount = logger.getMessageCount(ELogLevel.WARN);
		// One timestamp is shared by the interaction, service, detailed and critical event entries
		// so they can be matched.
		long now = DateTimeUtils.millisNow();
		InternalProjectId projectId = determineInternalProjectId(requestContext, staticServiceContext);

		// dump messages to interaction log
		ServiceLogHandlerUtils.writeInteractionLog(projectId, now, target, logger.getLog4jMessages(),
				staticServiceContext.getIndexLayer());

		String parameters = HttpRequestUtils.createParameterString(requestContext);

		// A null HTTP method is passed on as null rather than failing on name().
		String httpMethod = requestInfo.httpMethod() != null ? requestInfo.httpMethod().name() : null;
		ShortServiceLog shortServiceLog;
		shortServiceLog = new ShortServiceLog(now, target, httpMethod, requestInfo.username(), parameters,
				logger.getMessageCount(ELogLevel.FATAL), errorCount, warningCount, projectId);

		// optionally, write detailed logs as well
		DetailedServiceLog detailedServiceLog = null;
		// A detailed log exists only if the request recorded at least one error or warning.
		// Otherwise the service log is written without it.
		if (errorCount > 0 || warningCount > 0) {
			detailedServiceLog = new DetailedServiceLog(now, logger.getMessages(), requestInfo.requestId(), httpMethod,
					requestInfo.requestUri(), target, parameters, requestTimeInMilliseconds, requestInfo.username(), requestInfo.ipAddress(), requestInfo.userAgent());
		}

		// optionally, write critical event log
		if (criticalEventMessage != null) {
			// The critical event entry reuses the short service log and the same detailed log,
			// both timestamped with now.
			ShortCriticalEventLog shortCriticalEventLog = new ShortCriticalEventLog(shortServiceLog, criticalEventMessage,
					projectId, rollbackId);
			ServiceLogHandlerUtils.writeCriticalEventLog(shortCriticalEventLog, detailedServiceLog,
					staticServiceContext.getIndexLayer(), projectId);
		}

		// now write service logs
		ServiceLogHandlerUtils.writeServiceLog(shortServiceLog, detailedServiceLog,
				staticServiceContext.getServerConfiguration().getServiceLogLevel(), staticServiceContext.getIndexLayer(),
				projectId);
	}

	/**
	 * Get the message attached to a possible critical event for the currently active resource method.
	 *
	 * @return null if there is no critical event for the current resource method, or if the request was unsuccessful
	 */
	private String getCriticalEventMessage(ContainerRequestContext requestContext,
										   ContainerResponseContext response) {
		// The resource method is null when no resource method was matched, so no critical event
		// flag can apply.
		if (resourceInfo.getResourceMethod() == null) {
			// Unable to get the resource method for this request, so we are not able to
			// determine if the method is flagged as a critical event
			return null;
		}
		// Only 2xx responses reach the critical event log.
		if (Response.Status.Family.familyOf(response.getStatus()) != Response.Status.Family.SUCCESSFUL) {
			// do not store unsuccessful requests in the critical event log
			return null;
		}
		// The cast assumes only setCriticalEventMessage writes this key. Any other value type
		// would throw ClassCastException.
		String message = (String) requestContext.getProperty(CRITICAL_EVENT_MESSAGE_KEY);
		if (message == null) {
			message = ServiceAnnotationUtils.getMethodAnnotation(resourceInfo, MelnevoServiceCriticalEvent.class)
					.map(MelnevoServiceCriticalEvent::value).orElse(null);
		}
		return message;
	}

	/**
	 * Get the rollback ID that will be written to the critical event log attached to a request.
	 *
	 * @return null if there is no rollback id for the current request
	 */
	@Nullable
	private static UUID getCriticalEventRollbackId(ContainerRequestContext requestContext) {
		// This holds null unless setRollbackId was called during this request.
		return (UUID) requestContext.getProperty(ROLLBACK_ID_KEY);
	}

	/**
	 * Attach a critical event message to a request.
	 */
	public static void setCriticalEventMessage(ContainerRequestContext requestContext, String criticalEventMessage) {
		// A later call overwrites the message. It is only logged if the response status is 2xx.
		requestContext.setProperty(CRITICAL_EVENT_MESSAGE_KEY, criticalEventMessage);
	}

	/**
	 * Attach a rollback ID that represents a state from before the start of the currently active request processing.
	 */
	public static void setRollbackId(ContainerRequestContext requestContext, UUID rollbackId) {
		// A later call overwrites the ID. It is only logged together with a critical event
		// message.
		requestContext.setProperty(ROLLBACK_ID_KEY, rollbackId);
	}

	/** Removes all custom values from the {@link ThreadContext} after the request finished. */
	private static void clearThreadContext() {
		// Only the three keys set by the request filter are removed; other ThreadContext entries
		// stay.
		ThreadContext.remove(ServiceLoggingRequestFilter.THREAD_CONTEXT_REQUEST_UUID_FIELD);
		ThreadContext.remove(ServiceLoggingRequestFilter.THREAD_CONTEXT_USERNAME_FIELD);
		ThreadContext.remove(ServiceLoggingRequestFilter.THREAD_CONTEXT_IP_ADDRESS_FIELD);
	}

}
