package org.solmerio.lib.commons.date;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Static helper methods for dates and times. All "now" values come from one clock in the system's time zone.
 */
public final class DateTimeUtils {

	/** The clock all current times are read from. */
	private static final Clock CLOCK = Clock.systemDefaultZone();

	/** Date format used in the UI. */
	private static final DateTimeFormatter UI_FORMATTER = createDateTimeFormatter("yyyy-MM-dd HH:mm");

	/** Date format with seconds used in the UI. */
	private static final DateTimeFormatter UI_FORMATTER_WITH_SECONDS = createDateTimeFormatter("yyyy-MM-dd HH:mm:ss");

	private DateTimeUtils() {
		// static helpers only
	}

	/** Returns the clock. */
	public static Clock getClock() {
		return CLOCK;
	}

	/** Returns the time zone of the clock. */
	public static ZoneId getZone() {
		return CLOCK.getZone();
	}

	/** Applies the function to the clock, e.g. {@code withClock(LocalDate::now)}. */
	public static <T> T withClock(Function<Clock, T> function) {
		return function.apply(CLOCK);
	}

	/** Returns the current instant. */
	public static Instant now() {
		return CLOCK.instant();
	}

	/** Returns the current time in milliseconds since the epoch. */
	public static long millisNow() {
		return CLOCK.millis();
	}

	/** Returns the current time in the time zone of the clock. */
	public static ZonedDateTime zonedNow() {
		return ZonedDateTime.now(CLOCK);
	}

	/** Returns the timestamp (milliseconds since the epoch) in the time zone of the clock. */
	public static ZonedDateTime atZone(long timestamp) {
		return Instant.ofEpochMilli(timestamp).atZone(getZone());
	}

	/** Returns the time from the first to the second instant in the unit (rounded towards zero). */
	public static long diff(Instant from, Instant to, TimeUnit unit) {
		return unit.convert(Duration.between(from, to));
	}

	/** Creates a formatter for the pattern in the time zone of the clock. */
	public static DateTimeFormatter createDateTimeFormatter(String pattern) {
		return DateTimeFormatter.ofPattern(pattern).withZone(getZone());
	}

	/** Formats the timestamp (milliseconds since the epoch) with the formatter. */
	public static String formatTimestamp(long timestamp, DateTimeFormatter formatter) {
		return formatter.format(atZone(timestamp));
	}

	/** Formats the timestamp as shown in the UI (date, hours and minutes). */
	public static String getUiFormattedDateString(long timestamp) {
		return formatTimestamp(timestamp, UI_FORMATTER);
	}

	/** Formats the timestamp as shown in the UI, with seconds. */
	public static String getUiFormattedDateStringWithSeconds(long timestamp) {
		return formatTimestamp(timestamp, UI_FORMATTER_WITH_SECONDS);
	}
}
