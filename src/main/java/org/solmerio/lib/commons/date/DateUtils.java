package org.solmerio.lib.commons.date;

import java.time.LocalDate;
import java.util.Date;

/**
 * Helpers for {@link Date}.
 */
public final class DateUtils {

	/** Milliseconds in a second. */
	public static final long MILLIS_PER_SECOND = 1000;

	private DateUtils() {
		// static helpers only
	}

	/** Returns the current date and time. */
	public static Date getNow() {
		return new Date(DateTimeUtils.millisNow());
	}

	/** Returns the start of the current day in the time zone of the clock. */
	public static Date getNowWithoutTime() {
		LocalDate today = DateTimeUtils.withClock(LocalDate::now);
		return Date.from(today.atStartOfDay(DateTimeUtils.getZone()).toInstant());
	}
}
