package org.solmerio.engine.index.debug;

/**
 * Enum of all events triggering a debug dump.
 */
public enum EDebugDumpEvent {
	/**
	 * Names are matched against the event pattern and appear lowercased in dump file names.
	 */
	PRE_ROLLBACK,
	POST_ROLLBACK,
	GIT_TRIGGERED_ROLLBACK,
	USER_REQUESTED_GIT_DUMP
}
