package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A tuple containing a metric value as well as the timestamp for the metric.
 */
@ExportToTypeScript
public class MetricTrendEntry {

	/** Property name constant */
	private static final String TIMESTAMP_PROPERTY = "timestamp";

	/** Property name constant */
	private static final String VALUE_PROPERTY = "value";

	/** The timestamp of this metric. */
	@JsonProperty(TIMESTAMP_PROPERTY)
	private final long timestamp;

	/** The value of this metric. */
	@JsonProperty(VALUE_PROPERTY)
	private final @ExportAsType("number | Assessment") Object[] value;

	/**
	 * Jackson builds instances through this constructor. The parameter names must match the
	 * property constants, or a serialized entry will not read back.
	 */
	@JsonCreator
	public MetricTrendEntry(@JsonProperty(TIMESTAMP_PROPERTY) long timestamp,
			@JsonProperty(VALUE_PROPERTY) Object[] value) {
		this.timestamp = timestamp;
		this.value = value;
	}

	/** Get the timestamp. */
	public long getTimestamp() {
		return timestamp;
	}

	/** Get the array containing the metric value. */
	public Object[] getValue() {
		// Returns the stored array itself, so a caller's changes to it also change this entry.
		return value;
	}

	@Override
	public String toString() {
		// Arrays.toString prints the element values instead of the array identity, and prints
		// "null" for a null array.
		return "MetricTrendEntry [timestamp=" + timestamp + ", value=" + Arrays.toString(value) + "]";
	}

}
