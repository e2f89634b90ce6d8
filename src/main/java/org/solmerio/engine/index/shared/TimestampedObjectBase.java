package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.time.format.DateTimeFormatter;

import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for the index to represent entities that contain a timestamp.
 * Timestamp defines the date, in the case of logs about a build the start date
 * of the build, in milliseconds since the epoch of 1970-01-01T00:00Z
 */
@ExportToTypeScript
@IndexValueClass
public abstract class TimestampedObjectBase implements Comparable<TimestampedObjectBase>, Serializable {

	/** version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Property name for <code>timestamp</code> used to sort groups. */
	protected static final String TIMESTAMP_PROPERTY_NAME = "timestamp";

	/** The time format used. */
	private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

	/**
	 * Timestamp, the date, in the case of logs about a build the start date of the
	 * build, in milliseconds since the epoch of 1970-01-01T00:00Z
	 */
	@JsonProperty(TIMESTAMP_PROPERTY_NAME)
	private long timestamp;

	/**
	 * Constructor.
	 * 
	 * @param timestamp
	 *            the date, in the case of logs about a build the start date of the
	 *            build, in milliseconds since the epoch of 1970-01-01T00:00Z
	 */
	protected TimestampedObjectBase(long timestamp) {
		this.timestamp = timestamp;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #timestamp */
	public void setTimestamp(long timestamp) {
		// Changing the timestamp of an element already in a sorted collection leaves that
		// collection's order out of date.
		this.timestamp = timestamp;
	}

	/** @see #timestamp */
	public String getTimestampFormatted() {
		// The output has the form yyyy/MM/dd HH:mm:ss on a 24-hour clock with no milliseconds. The
		// zone comes from DateTimeUtils.atZone.
		return DATE_TIME_FORMAT.format(DateTimeUtils.atZone(timestamp));
	}

	/**
	 * Returns a value smaller zero if this object has an earlier timestamp than
	 * the given one. Returns a value greater zero if this object has a later
	 * timestamp. Else returns 0.
	 */
	@Override
	public int compareTo(TimestampedObjectBase other) {
		// Long.compare avoids the overflow that subtracting two longs could cause. Only the
		// timestamp counts, so different entries with equal timestamps compare as 0.
		return Long.compare(this.timestamp, other.timestamp);
	}
}
