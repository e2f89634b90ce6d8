package org.solmerio.engine.index.option;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Represents crontab macros and maps them to cron expressions.
 */
public enum ECrontabMacro {

	/** Run once a year, at midnight, January 1st */
	YEARLY("@yearly", "0 0 1 1 *"),

	/** Run once a year, at midnight, January 1st */
	ANNUALLY("@annually", "0 0 1 1 *"),

	/** Run once a month, at midnight, the 1st day of the month */
	MONTHLY("@monthly", "0 0 1 * *"),

	/** Run once a week, at midnight, Sunday */
	WEEKLY("@weekly", "0 0 * * 0"),

	/** Run once a day, at midnight */
	DAILY("@daily", "0 0 * * *"),

	/** Run once an hour, at the beginning of the hour */
	HOURLY("@hourly", "0 * * * *"),

	/** Run once a day, at midnight */
	MIDNIGHT("@midnight", "0 0 * * *");

	/** The macro expression */
	private final String macro;

	/** The cron expression */
	private final String expression;

	/** Constructor */
	ECrontabMacro(String macro, String expression) {
		// A null macro or expression fails the assertion when the enum class is initialized.
		CCSMAssert.isNotNull(macro);
		CCSMAssert.isNotNull(expression);

		this.macro = macro;
		this.expression = expression;
	}

	/**
	 * See {@link ECrontabMacro} for more details. Returns the corresponding CrontabMacro
	 * for the given expression. If no such CrontabMacro exists, null is returned.
	 */
	public static ECrontabMacro valueOfSchedule(String schedule) {
		// The match is exact and case-sensitive, so "@Daily" or "@daily " returns null.
		// CrontabUtils strips input before calling this.
		for (ECrontabMacro eCrontabMacro : values()) {
			if (eCrontabMacro.macro.equals(schedule)) {
				return eCrontabMacro;
			}
		}
		return null;
	}

	/**
	 * Returns the cron expression for the given crontab macro
	 */
	public String getExpression() {
		// Several macros share an expression, e.g. @daily and @midnight both give "0 0 * * *", so
		// an expression does not identify its macro.
		return expression;
	}

	/**
	 * Returns the crontab macro
	 */
	public String getMacro() {
		return macro;
	}
}
