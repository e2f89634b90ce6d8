/*
 * Splits request paths of the form "p/<project>/<rest>" into a project id and a remaining target,
 * falling back to a "project" path parameter when the prefix is absent. It also writes service
 * logs and critical event logs to either a global or a per-project index, as chosen by
 * LogServiceUtils from the project id. If an index write fails with a StorageException, the
 * message and any detailed logging events go to log4j at error level instead. Service logs are
 * first filtered by log level against their error and warning counts, while critical events are
 * written without filtering.
 */
package org.solmerio.engine.service.handler;

import javax.ws.rs.container.ContainerRequestContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.ProjectCriticalEventLogIndex;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Some utility functions for ServiceHandler implementations */
public class ServiceHandlerUtils {

    /** Logger. */
    private static final Logger LOGGER = LogManager.getLogger();

	/** Extract project name from request, null if none. */
	public static String determineProject(ContainerRequestContext context)
			throws ServiceNotFoundException {
		String target = context.getUriInfo().getPath();

		// The split limit of 2 keeps everything after the project segment together:
		// "p/foo/bar/baz" becomes ["foo", "bar/baz"] and yields "foo". "p/foo/" still gives
		// ["foo", ""], so it is accepted, but "p/foo" gives ["foo"] and throws.
		if (target.startsWith("p/")) {
			// project selection prefix
			String[] parts = StringUtils.stripPrefix(target, "p/").split(
					"/", 2);

			if (parts.length < 2) {
				throw new ServiceNotFoundException(
						"No project found after project prefix!");
			}

			return parts[0];
		}

		// Without the prefix, the first value of the "project" path parameter is used, so callers
		// must handle a null result when neither source names a project.
		if (context.getUriInfo().getPathParameters().get("project")!=null)
			return context.getUriInfo().getPathParameters().get("project").get(0);

		return null;
	}
	
	/** Determines target name for requested target */
	public static String determineTarget(String target)
			throws ServiceNotFoundException {
		// Paths without the prefix are returned unchanged. Otherwise the part after the project
		// segment is returned, such as "bar/baz" for "p/foo/bar/baz". This mirrors the parsing in
		// determineProject, so both methods reject the same malformed paths.
		if (!target.startsWith("p/")) {
			return target;
		}
		// project selection prefix
		String[] parts = StringUtils.stripPrefix(target, "p/").split(
				"/", 2);

		if (parts.length < 2) {
			throw new ServiceNotFoundException(
					"No project found after project prefix!");
		}

		return parts[1];
	}

	/** Writes a critical service event to the index. */
	public static void writeCriticalEventLog(ShortCriticalEventLog shortLog,
                                             DetailedServiceLog logDetail, IndexLayer indexLayer, String projectId) {

		try {
			if (LogServiceUtils.requiresGlobalLog(projectId)) {
				CriticalEventLogIndex globalCriticalEventLogIndex = LogServiceUtils.getGlobalCriticalEventLogIndex(indexLayer);
				globalCriticalEventLogIndex.insertLog(shortLog, logDetail);
			} else {
				ProjectCriticalEventLogIndex projectCriticalEventLogIndex = LogServiceUtils.getProjectCriticalEventLogIndex(indexLayer, projectId);
				projectCriticalEventLogIndex.insertLog(shortLog, logDetail);
			}
		} catch (StorageException e) {
			// A storage failure is not rethrown, so a broken index never fails the request that
			// produced the event.
			fallbackToLog4jLogging(shortLog.getEventMessage(), logDetail, e);
		}
	}

	/**
	 *  Writes the given log entries to log4j.
	 */
    private static void fallbackToLog4jLogging(String message,
                                               DetailedServiceLog logDetail, StorageException e) {
		// The original message is logged first because the error line that follows refers to it as
		// the message above.
		writeServiceLogWithLog4j(message, logDetail);
		LOGGER.error("Error attempting to write log to index (see original log message above): "
				+ e.getMessage());
	}

	/**
	 * Writes the service log to log4j.
	 */
	private static void writeServiceLogWithLog4j(String message,
                                                 DetailedServiceLog detailedServiceLog) {
		StringBuilder logMessage = new StringBuilder();
		logMessage.append(message);
		// With no detail, only the message is logged. Each event is followed by a newline, but the
		// message itself is not, so the first event starts on the same line.
		if (detailedServiceLog != null) {
			for (LoggingEventTransport event : detailedServiceLog
					.getLoggingEvents()) {
				logMessage.append(event.toString());
				logMessage.append("\n");
			}
		}
		LOGGER.error(logMessage);
	}

	/** Writes a service log to the index. */
	public static void writeServiceLog(ShortServiceLog shortLog,
                                       DetailedServiceLog logDetail,
                                       ELogLevel serviceLogLevel, IndexLayer indexLayer, String project){

		// The filter runs before any index is opened, so filtered-out logs cause no storage
		// access.
		if (!shouldWriteLog(shortLog.getErrorCount(), shortLog.getWarningCount(), serviceLogLevel)) {
			return;
		}

		try {
			if (LogServiceUtils.requiresGlobalLog(project)) {
				LogServiceUtils.getGlobalServiceLogIndex(indexLayer).insertLog(shortLog, logDetail);
			} else {
				LogServiceUtils.getProjectServiceLogIndex(indexLayer, project)
						.insertLog(shortLog, logDetail);
			}
		} catch (StorageException e) {
			fallbackToLog4jLogging(shortLog.toString(), logDetail, e);
		}
	}
	
    /**
     * Determines if the result should be logged according to the given log level.
     */
    private static boolean shouldWriteLog(int errorCount, int warningCount,
                                          ELogLevel logLevel) {
        // As examples, with 0 errors and 2 warnings WARN writes and ERROR does not. OFF and FATAL
        // never write, and every other level always writes.
        switch (logLevel) {
        case OFF:
        case FATAL:
            return false;
        case WARN:
            return errorCount > 0 || warningCount > 0;
        case ERROR:
            return errorCount > 0;
        default:
            return true;
        }
    }
}
