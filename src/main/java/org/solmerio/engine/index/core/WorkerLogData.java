package org.solmerio.engine.index.core;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ShortWorkerLog;

/**
 * Combined {@link DetailedWorkerLog} and {@link ShortWorkerLog}.
 */
public class WorkerLogData {

	/** Max number of log messages to be stored before truncation */
	private static final int MAX_LOG_MESSAGES = 10000;

	/** Short Worker log entry */
	final ShortWorkerLog shortWorkerLog;

	/** Detailed Worker Log */
	final DetailedWorkerLog detailedWorkerLog;

	/** Internal constructor, to be used for testing. */
	@VisibleForTesting
	public WorkerLogData(ShortWorkerLog shortWorkerLog, DetailedWorkerLog detailedWorkerLog) {
		Preconditions.checkNotNull(shortWorkerLog);
		// The flag and the presence of a detailed log must agree in both directions. Otherwise
		// IllegalStateException is thrown.
		Preconditions.checkState(shortWorkerLog.hasDetailedLog == (detailedWorkerLog != null),
				"Must supply detailed worker log if short worker indicates "
						+ " that a detailed worker log exists.");

		this.shortWorkerLog = shortWorkerLog;
		this.detailedWorkerLog = detailedWorkerLog;
	}

	/**
	 * Constructor for package-internal use only. Does not create detailed worker document.
	 */
	@VisibleForTesting
	public WorkerLogData(ShortWorkerLog shortWorkerLog) {
		// Valid only for a short log whose hasDetailedLog flag is false.
		this(shortWorkerLog, null);
	}

	/** Factory method for package-internal use only. */
	public static WorkerLogData create(String workerId, long startTime, JobDescriptor job,
			InternalProjectId publicProjectId, List<LoggingEventTransport> loggingEvents, List<KeyDelta> inputDeltas,
			ETriggerExecutionResult result) {
		// The commit defaults to the job's scheduling commit.
		return create(workerId, startTime, job, publicProjectId, job.getSchedulingCommit(), loggingEvents,
				inputDeltas, result);
	}

	/** Factory method for package-internal use only. */
	public static WorkerLogData create(String workerId, long startTime, JobDescriptor job,
			InternalProjectId publicProjectId, CommitDescriptor commit, List<LoggingEventTransport> loggingEvents,
			List<KeyDelta> inputDeltas, ETriggerExecutionResult result) {
		// The detailed log is built first because whether it is null decides the hasDetailedLog
		// flag of the short log.
		DetailedWorkerLog detailedWorkerLog = createDetailedWorkerLog(startTime, loggingEvents, result, inputDeltas,
				job.getSchedulingReason(), job.getRollbackId());
		return new WorkerLogData(
				createShortWorkerLog(workerId, startTime, job, publicProjectId, commit, loggingEvents, inputDeltas,
						result, detailedWorkerLog != null),
				detailedWorkerLog);
	}

	/** Summarizes the size of all input deltas. */
	private static int getInputDeltaSize(List<KeyDelta> inputDeltas) {
		int inputDeltaSize = 0;
		for (KeyDelta delta : inputDeltas) {
			inputDeltaSize += delta.size();
		}
		return inputDeltaSize;
	}

	/** Factory method. */
	private static ShortWorkerLog createShortWorkerLog(String workerId, long startTime, JobDescriptor job,
			InternalProjectId publicProjectId, CommitDescriptor commit, Collection<LoggingEventTransport> loggingEvents,
			List<KeyDelta> inputDeltas, ETriggerExecutionResult result, boolean hasDetailedLog) {
		int fatalCount = 0;
		int errorCount = 0;
		int warningCount = 0;
		int infoCount = 0;

		for (LoggingEventTransport event : loggingEvents) {
			switch (event.getLevel()) {
			case FATAL:
				fatalCount++;
				break;
			case ERROR:
				errorCount++;
				break;
			case WARN:
				warningCount++;
				break;
			// Every level other than FATAL, ERROR and WARN is counted as info.
			default:
				infoCount++;
			}
		}

		// Only FAILED_BADLY marks the run as failed. Other non-successful results do not.
		boolean hasFailed = result == ETriggerExecutionResult.FAILED_BADLY;
		int inputDeltaSize = getInputDeltaSize(inputDeltas);
		// The end time is taken when the short log is created.
		return new ShortWorkerLog(workerId, publicProjectId, job.getTriggerName(), startTime, System.currentTimeMillis(),
				hasFailed, fatalCount, errorCount, warningCount, infoCount, commit, inputDeltaSize, hasDetailedLog);
	}

	/**
	 * Creates a DetailedWorkerLog entry if execution was not completely successful.
	 * 
	 * @param loggingEvents
	 *            The logging events recorded during the trigger execution
	 * @param result
	 *            The result of the trigger execution
	 */
	private static DetailedWorkerLog createDetailedWorkerLog(long timestamp, List<LoggingEventTransport> loggingEvents,
			ETriggerExecutionResult result, List<KeyDelta> inputDeltas, String schedulingReason, UUID rollbackId) {
		// A detailed log is skipped only when there are no events and the run succeeded. A
		// successful run with any event still gets one.
		if (loggingEvents.isEmpty() && result == ETriggerExecutionResult.RUN_SUCCESSFULLY) {
			return null;
		}
		// truncate overly long logs unless truncation is disabled by the feature toggle
		if (loggingEvents.size() > MAX_LOG_MESSAGES
				&& !EFeatureToggle.DISABLE_WORKER_LOG_TRUNCATION.isEnabled()) {
			// Copied because subList is a view and the passed list may be unmodifiable. The result
			// holds 10001 entries: the first 10000 plus the marker, which the short log's error
			// count does not include.
			loggingEvents = new ArrayList<>(loggingEvents.subList(0, MAX_LOG_MESSAGES));
			loggingEvents.add(new LoggingEventTransport("Log truncated because of size!", ELogLevel.ERROR,
					System.currentTimeMillis()));
		}
		return new DetailedWorkerLog(timestamp, loggingEvents, result, inputDeltas, schedulingReason, rollbackId);
	}

	/** Checks whether this indicated any errors or warnings. */
	public boolean hasErrorsOrWarnings() {
		// Only errors and warnings count. Fatal and info counts are ignored.
		return shortWorkerLog.getErrorCount() > 0 || shortWorkerLog.getWarningCount() > 0;
	}
}
