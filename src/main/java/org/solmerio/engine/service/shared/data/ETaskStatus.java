package org.solmerio.engine.service.shared.data;

/** The status of a task. */
public enum ETaskStatus {

	/** The task is open. */
	OPEN,

	/** The task is under discussion. */
	DISCUSSION,

	/** The task has been resolved. */
	RESOLVED,

	/** The resolution of the task has been verified. */
	VERIFIED
}
