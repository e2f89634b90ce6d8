package org.solmerio.engine.core.cancel;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Thrown by an execution that cannot complete now and asks to be scheduled again, not before
 * {@link #earliestNextScheduleTimestamp}.
 */
public class RescheduleRequestedException extends SolmeRioException {

	private static final long serialVersionUID = 1L;

	/** Earliest timestamp (ms) at which the execution may be scheduled again, 0 for any time. */
	public final long earliestNextScheduleTimestamp;

	/** Constructor. */
	public RescheduleRequestedException(String message, long earliestNextScheduleTimestamp) {
		super(message);
		this.earliestNextScheduleTimestamp = earliestNextScheduleTimestamp;
	}
}
