package org.solmerio.engine.index.core;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The various execution states a trigger can return. */
@ExportToTypeScript
@IndexValueClass
public enum ETriggerExecutionResult {

	/** Run completed successfully */
	RUN_SUCCESSFULLY,

	/** Trigger requested to be rescheduled */
	RESCHEDULE_REQUESTED,

	/** Trigger requested a rollback */
	ROLLBACK_REQUESTED,

	/** A bad failure occurred */
	FAILED_BADLY
}
