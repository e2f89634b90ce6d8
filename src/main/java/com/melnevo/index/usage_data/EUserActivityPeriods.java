package com.melnevo.index.usage_data;

import java.time.Period;
import java.time.temporal.TemporalAmount;

/** The periods for which user and committer activity is reported. */
public enum EUserActivityPeriods {

	/** The last day. */
	LAST_DAY("Last day", Period.ofDays(1)),

	/** The last week. */
	LAST_WEEK("Last week", Period.ofWeeks(1)),

	/** The last month. */
	LAST_MONTH("Last month", Period.ofMonths(1)),

	/** The last three months. */
	LAST_QUARTER("Last 3 months", Period.ofMonths(3)),

	/** The last year. */
	LAST_YEAR("Last year", Period.ofYears(1));

	/** Readable name of the period. */
	private final String name;

	/** Length of the period. */
	private final TemporalAmount duration;

	EUserActivityPeriods(String name, TemporalAmount duration) {
		this.name = name;
		this.duration = duration;
	}

	/** Returns the readable name of the period. */
	public String getName() {
		return name;
	}

	/** Returns the length of the period. */
	public TemporalAmount getDuration() {
		return duration;
	}
}
