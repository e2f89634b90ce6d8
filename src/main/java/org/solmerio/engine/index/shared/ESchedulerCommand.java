package org.solmerio.engine.index.shared;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Commands that can be sent to the scheduler. Commands are embedded within {@link JSONObject}s, which follow the form:
 *
 * <pre>
 * @code{
 * {
 *  command: one of the enum constants,
 *  ... additional parameters
 * }
 * }
 * </pre>
 */
@ExportToTypeScript
public enum ESchedulerCommand {

	/** Restarts the scheduler */
	RELOAD,

	/**
	 * Sets the status of a given job to 'ready'. Also provides an options parameter, which may be undefined. If it is
	 * defined, it must be an object with the keys enableAlreadyRunningAnalyses:boolean,
	 * enableSuccessfullyFinishedAnalyses:boolean and enableFailedAnalyses:boolean
	 */
	SET_JOB_READY;

}
