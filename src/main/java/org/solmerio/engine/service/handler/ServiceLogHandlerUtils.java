package org.solmerio.engine.service.handler;

import com.google.common.annotations.VisibleForTesting;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.DetailedServiceLog;
import org.solmerio.engine.index.core.DetailedWorkerLog;
import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.index.core.ProjectCriticalEventServiceLogIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.ShortCriticalEventLog;
import org.solmerio.engine.index.shared.ShortInteractionLog;
import org.solmerio.engine.index.shared.ShortServiceLog;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Utility class for writing service, interaction and critical event logs to the log indexes. */
public class ServiceLogHandlerUtils {

	/**
	 * Maintains a count of pending log entries that were asynchronously forwarded to the
	 * {@linkplain #ASYNC_LOGGING_EXECUTOR executor} for asynchronous persisting.
	 * <p>
	 * This is used to enable waiting for all pending log entries to be written during testing.
	 */
	private static final AtomicInteger PENDING_LOG_ENTRIES = new AtomicInteger(0);

	/**
	 * Executor to persist log entries asynchronously. This allows us to avoid blocking the respective threads of
	 * service-call for this utility.
	 */
	private static final Executor ASYNC_LOGGING_EXECUTOR = new ThreadPoolExecutor(1, 5, 0L, TimeUnit.MILLISECONDS,
			new LinkedBlockingQueue<>(100), new ThreadPoolExecutor.CallerRunsPolicy() {
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
					try {
						super.rejectedExecution(r, executor);
					} finally {
						// afterExecute is not called for tasks run here, so the count is lowered here.
						if (PENDING_LOG_ENTRIES.decrementAndGet() == 0) {
							synchronized (PENDING_LOG_ENTRIES) {
								PENDING_LOG_ENTRIES.notifyAll();
							}
						}
					}
				}
			}) {
		// The pool keeps one thread, queues up to 100 tasks, adds threads up to 5 only once the
		// queue is full, and beyond that runs the task on the calling thread.
		@Override
		public void execute(@NonNull Runnable command) {
			// The count is raised before handing the task over, so it already covers the task when
			// a worker starts it and decrements in afterExecute.
			PENDING_LOG_ENTRIES.incrementAndGet();
			super.execute(command);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			super.afterExecute(r, t);
			// afterExecute also runs when the task threw, so a failing task still lowers the
			// count. Waiters are woken only when it drops to zero.
			if (PENDING_LOG_ENTRIES.decrementAndGet() == 0) {
				synchronized (PENDING_LOG_ENTRIES) {
					PENDING_LOG_ENTRIES.notifyAll();
				}
			}
		}
	};

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Waits for all pending log entries to be persisted. This is an approximation because other log entries which are
	 * written in the meantime are taken into account.
	 */
	@VisibleForTesting
	public static void waitForAllLogsToBeWritten() throws InterruptedException {
		// The count is checked again after every wake-up, because wait can return early and new
		// entries may have been queued meanwhile.
		synchronized (PENDING_LOG_ENTRIES) {
			while (PENDING_LOG_ENTRIES.get() > 0) {
				PENDING_LOG_ENTRIES.wait();
			}
		}
	}

	/**
	 * Looks up the solmeRio {@linkplain IProjectId project id} as requested for the incoming service call (with public or
	 * internal id).
	 * 
	 * @param requestContext
	 *            The context of the incoming service call.
	 * @return the solmeRio project id or <code>null</code> if there is no project id.
	 */
	public static IProjectId determineProject(ContainerRequestContext requestContext) {
		// Only the first value of the "project" path parameter is used. Without that parameter the
		// call has no project and null is returned.
		if (requestContext.getUriInfo().getPathParameters().get("project") != null) {
			return ProjectIdBase.convert(requestContext.getUriInfo().getPathParameters().get("project").get(0));
		}
		return null;
	}

	/**
	 * Writes a critical event log to the global or the project's critical event log index.
	 * 
	 * @param shortCriticalEventLog
	 *            the data of the critical event
	 * @param detailedServiceLog
	 *            the detailed service log
	 * @param indexLayer
	 *            the index to write to
	 * @param projectId
	 *            The project for which the critical event was generated. If it requires the global log, the event is
	 *            written to the global critical event log index.
	 */
	public static void writeCriticalEventLog(ShortCriticalEventLog shortCriticalEventLog,
			DetailedServiceLog detailedServiceLog, IndexLayer indexLayer, InternalProjectId projectId) {

		try {
			// Global events go to the shared index. All others go to the index of the given
			// project.
			if (LogServiceUtils.requiresGlobalLog(projectId)) {
				CriticalEventLogIndex globalLogIndex = LogServiceUtils.getGlobalCriticalEventLogIndex(indexLayer);
				globalLogIndex.insertLog(shortCriticalEventLog, detailedServiceLog);
			} else {
				ProjectCriticalEventServiceLogIndex projectLogIndex = LogServiceUtils
						.getProjectCriticalEventLogIndex(indexLayer, projectId);
				projectLogIndex.insertLog(shortCriticalEventLog, detailedServiceLog);
			}
		} catch (StorageException e) {
			// This method writes on the caller's thread. A storage failure is not passed on; the
			// event text and any detailed events go to log4j instead.
			fallbackToLog4jLogging(shortCriticalEventLog.getEventMessage(), detailedServiceLog, e);
		}
	}

	/** Fallback method: Writes the service log to log4j and logs the storage exception that occurred. */
	private static void fallbackToLog4jLogging(String message, DetailedServiceLog detailedServiceLog,
			StorageException e) {
		// fallback to log4j output
		writeServiceLogWithLog4j(message, detailedServiceLog);
		LOGGER.error("Error attempting to write log to index (see original log message above): " + e.getMessage());
	}

	/** Writes a service log to log4j output. */
	private static void writeServiceLogWithLog4j(String message, DetailedServiceLog detailedServiceLog) {
		StringBuilder logMessage = new StringBuilder();
		logMessage.append(message);
		// Interaction log failures pass null here, so only the message is logged.
		if (detailedServiceLog != null) {
			for (LoggingEventTransport event : detailedServiceLog.getLoggingEvents()) {
				logMessage.append(event.toString());
				logMessage.append("\n");
			}
		}
		LOGGER.error(logMessage);
	}

	/**
	 * Write an interaction log (asynchronously) containing the interaction log events among the given log events. If
	 * none of the given log events is an interaction log, no log entry is made.
	 */
	public static void writeInteractionLog(InternalProjectId project, long timestamp, String target,
			List<LogEvent> logEvents, IndexLayer indexLayer) {
		// Filtering happens on the caller's thread, so nothing is queued when no event is an
		// interaction log.
		List<LogEvent> interactionLogEvents = CollectionUtils.filter(logEvents,
				LoggingUtils::isInteractionLog);
		if (interactionLogEvents.isEmpty()) {
			return;
		}

		// The index is looked up inside the task, so a failed lookup also ends in the log4j
		// fallback. A storage failure stops the remaining events of this batch.
		ASYNC_LOGGING_EXECUTOR.execute(() -> {
			try {
				LogIndexBase<ShortInteractionLog, DetailedWorkerLog> interactionLogIndex = getInteractionLogIndex(
						indexLayer, project);
				for (LogEvent interactionLogEvent : interactionLogEvents) {
					// Each interaction event becomes its own entry without a detailed log.
					interactionLogIndex
							.insertLog(
									new ShortInteractionLog(timestamp, target, project,
											null, interactionLogEvent.getMessage()),
									null);
				}
			} catch (StorageException e) {
				fallbackToLog4jLogging("Could not log interaction", null, e);
			}
		});

	}

	/**
	 * Writes the given service log asynchronously. The method is as non-blocking as possible for the current thread.
	 * Accordingly, it checks whether the log level is at least as high as the given service log level before
	 * forwarding the task to the executor.
	 */
	public static void writeServiceLog(ShortServiceLog shortServiceLog, DetailedServiceLog detailedServiceLog,
			ELogLevel serviceLogLevel, IndexLayer indexLayer, IProjectId project) {

		// The level check runs before queuing, so filtered logs never occupy the executor.
		if (!shouldWriteLog(shortServiceLog.getErrorCount(), shortServiceLog.getWarningCount(), serviceLogLevel)) {
			return;
		}

		ASYNC_LOGGING_EXECUTOR.execute(() -> {
			try {
				// A failure in the index lookup or the insert falls back to log4j with the short
				// log's text.
				getLogIndex(indexLayer, project).insertLog(shortServiceLog, detailedServiceLog);
			} catch (StorageException e) {
				fallbackToLog4jLogging(shortServiceLog.toString(), detailedServiceLog, e);
			}
		});
	}

	/** Returns matching log index depending on whether requires global log or project specific log */
	private static LogIndexBase<ShortServiceLog, DetailedServiceLog> getLogIndex(IndexLayer indexLayer,
			IProjectId project)
			throws StorageException {
		if (LogServiceUtils.requiresGlobalLog(project)) {
			return LogServiceUtils.getGlobalServiceLogIndex(indexLayer);
		}
		return LogServiceUtils
				.getProjectServiceLogIndex(indexLayer, project);
	}
	
	/** Returns matching interaction log index depending on whether requires global log or project specific log */
	private static LogIndexBase<ShortInteractionLog, DetailedWorkerLog> getInteractionLogIndex(IndexLayer indexLayer,
			InternalProjectId project)
			throws StorageException {
		if (LogServiceUtils.requiresGlobalLog(project)) {
			return LogServiceUtils.getGlobalInteractionLogIndex(indexLayer);
		}
		return LogServiceUtils
				.getProjectInteractionLogIndex(indexLayer, project);
	}

	/** Returns whether a log should be written at all or logging is disabled or at least the target log level is reached*/
	private static boolean shouldWriteLog(int errorCount, int warningCount, ELogLevel logLevel) {
		// OFF and FATAL never write, ERROR needs at least one error, and WARN needs an error or a
		// warning. Any other level always writes. Example: 0 errors and 2 warnings are written at
		// WARN but skipped at ERROR.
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
