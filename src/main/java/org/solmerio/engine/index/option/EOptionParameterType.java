package org.solmerio.engine.index.option;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The types of option parameters, which decide how a parameter is edited in the UI (see
 * {@link OptionParameterDescriptor}).
 */
@ExportToTypeScript
public enum EOptionParameterType {

	/** A boolean flag. */
	BOOLEAN,

	/** An integer. */
	INTEGER,

	/** A date, stored as milliseconds since 1970 (see {@link DateOption}). */
	DATE,

	/** A floating point number. */
	DOUBLE,

	/** A password (see {@link PasswordOption}). */
	PASSWORD,

	/** A schedule (see {@link ScheduleOption}). */
	SCHEDULE,

	/** A multi-line text (see {@link MultilineOption}). */
	MULTILINE,

	/** A single-line text. */
	STRING,

	/** A type with a custom editor (see {@link CustomTypeOption}). */
	CUSTOM;
}
