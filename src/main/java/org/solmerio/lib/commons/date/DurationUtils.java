package org.solmerio.lib.commons.date;

import java.time.Duration;
import java.time.Instant;

/**
 * Common durations and helpers for durations.
 */
public final class DurationUtils {

	/** One second. */
	public static final Duration ONE_SECOND = Duration.ofSeconds(1);

	/** One minute. */
	public static final Duration ONE_MINUTE = Duration.ofMinutes(1);

	/** One hour. */
	public static final Duration ONE_HOUR = Duration.ofHours(1);

	/** One week. */
	public static final Duration ONE_WEEK = Duration.ofDays(7);

	/** One month, taken as 30 days. */
	public static final Duration ONE_MONTH = Duration.ofDays(30);

	/** One year, taken as 365 days. */
	public static final Duration ONE_YEAR = Duration.ofDays(365);

	private DurationUtils() {
		// static helpers only
	}

	/** Returns whether more than the duration has passed since the instant. */
	public static boolean elapsed(Duration duration, Instant since) {
		return Duration.between(since, DateTimeUtils.now()).compareTo(duration) > 0;
	}

	/** Returns whether more than the duration has passed since the timestamp (milliseconds since the epoch). */
	public static boolean elapsed(Duration duration, long sinceTimestamp) {
		return elapsed(duration, Instant.ofEpochMilli(sinceTimestamp));
	}
}
