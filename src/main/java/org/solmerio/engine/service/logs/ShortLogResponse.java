package org.solmerio.engine.service.logs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains a list of short form log entries and the total matches for an applied filter.
 */
@ExportToTypeScript
public class ShortLogResponse<SHORT_LOG extends ShortLogEntryBase> {

	/** {@link #totalMatches} property name */
	private final static String TOTAL_MATCHES_PROPERTY_NAME = "totalMatches";

	/** {@link #logEntries} property name */
	private final static String SHORT_LOGS_PROPERTY_NAME = "logEntries";

	/** The total number of matches. */
	@JsonProperty(TOTAL_MATCHES_PROPERTY_NAME)
	private final Integer totalMatches;

	/** Contains a list short form log entries. */
	@JsonProperty(SHORT_LOGS_PROPERTY_NAME)
	@ExportAsType("Array<any>")
	private final List<SHORT_LOG> logEntries;

	/**
	 * Constructor for Jackson.
	 */
	@JsonCreator
	public ShortLogResponse(
			@JsonProperty(TOTAL_MATCHES_PROPERTY_NAME) Integer totalMatches,
			@JsonProperty(SHORT_LOGS_PROPERTY_NAME) List<SHORT_LOG> logEntries) {
		// The same property-name constants annotate the fields and the creator parameters, so
		// serialized and deserialized names cannot drift apart. The list reference is kept as
		// passed.
		this.totalMatches = totalMatches;
		this.logEntries = logEntries;
	}

	public Integer getTotalMatches() {
		return totalMatches;
	}

	public List<SHORT_LOG> getLogEntries() {
		return logEntries;
	}
}
