package org.solmerio.engine.index.run.worker;

import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.core.ETriggerExecutionResult;

/** Wraps the result of a {@link IRunnableTrigger} run */
public class TriggerExecutionResultWrapper {

	/** Final state of the trigger job. */
	public final ETriggerExecutionResult state;

	/** Earliest timestamp at which the job may be rescheduled, or 0 if none was requested */
	public final long earliestRescheduleTimestamp;

	/** Creates a wrapper with state but no re-schedule timestamp */
	public TriggerExecutionResultWrapper(ETriggerExecutionResult state) {
		// 0 means that no reschedule was requested.
		this(state, 0);
	}

	/** Creates a wrapper with state and re-schedule timestamp */
	public TriggerExecutionResultWrapper(ETriggerExecutionResult state,
										 long earliestRescheduleTimestamp) {
		this.state = state;
		this.earliestRescheduleTimestamp = earliestRescheduleTimestamp;
	}

	/**
	 * Creates a result wrapper for a jobs that ended with an exception. If it is a
	 * {@link RescheduleRequestedException}, the respective timestamp is passed to
	 * {@link #earliestRescheduleTimestamp}.
	 */
	public static TriggerExecutionResultWrapper forException(ETriggerExecutionResult state, Throwable e) {
		// Only this exception carries a timestamp; any other throwable, including null, yields 0.
		if (e instanceof RescheduleRequestedException) {
			RescheduleRequestedException rescheduleRequestedException = (RescheduleRequestedException) e;
			return new TriggerExecutionResultWrapper(state, rescheduleRequestedException.earliestNextScheduleTimestamp);
		}
		return new TriggerExecutionResultWrapper(state);
	}

}
