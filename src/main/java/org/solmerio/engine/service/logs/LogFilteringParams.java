package org.solmerio.engine.service.logs;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * POJO class for filtering a result of log entries
 */
@ExportToTypeScript
public class LogFilteringParams {

	/** Maximum number of results */
	@JsonProperty("maxResults")
	@QueryParam("maxResults")
	@Parameter(description = "The maximum number of log entries to return, or 0 to return all entries.")
	@DefaultValue("100")
	private int maxResults;

	/** The timestamp of the earliest log entry that should be returned */
	@JsonProperty("startTimestamp")
	@QueryParam("startTimestamp")
	@Parameter(description = "The timestamp of the earliest log entry to include. If greater than endTimestamp, sort order is inverted.")
	private long startTimestamp;

	/** The timestamp of the latest log entry that should be returned */
	@JsonProperty("endTimestamp")
	@QueryParam("endTimestamp")
	@Parameter(description = "The timestamp of the latest log entry to include. If smaller than endTimestamp, sort order is inverted.")
	@DefaultValue("9223372036854775807")
	private long endTimestamp;

	/**
	 * The timestamp of the oldest log entry to include, if log entries are
	 * being grouped.
	 */
	@JsonProperty("oldestTimestamp")
	@QueryParam("oldestTimestamp")
	@Parameter(description = "The timestamp of the oldest log entry that will be displayed. This is necessary to determine display of collapsed log entries.")
	@DefaultValue("0")
	private long oldestTimestamp;

	/**
	 * An optional regex, which is used to filter return values if supplied. If it is
	 * <code>null</code>, no filtering will apply.
	 */
	@JsonProperty("filterRegex")
	@QueryParam("filterRegex")
	@Parameter(description = "Optional regular expression used for filtering log entries.")
	private String filterRegex;

	/** Whether to include matches of the {@link #filterRegex}. */
	@JsonProperty("includeMatches")
	@QueryParam("includeMatches")
	@Parameter(description = "Whether to include or exclude matches of the filterRegex.")
	@DefaultValue("true")
	private boolean includeMatches;

	/** Whether to also search the detailed logs for {@link #filterRegex}. */
	@JsonProperty("searchDetailedLogs")
	@QueryParam("searchDetailedLogs")
	@Parameter(description = "Whether to search detailed log messages (may be expensive)")
	@DefaultValue("false")
	private boolean searchDetailedLogs;

	/** Whether to collapse repeated entries. */
	@JsonProperty("collapseRepeatedEntries")
	@QueryParam("collapseRepeatedEntries")
	@Parameter(description = "Whether to collapse repeated entries")
	@DefaultValue("false")
	private boolean collapseRepeatedEntries;

	/** Created by jackson */
	public LogFilteringParams() {
	}

	/** Constructor. */
	public LogFilteringParams(int maxResults, long startTimestamp, long endTimestamp, long oldestTimestamp,
			String filterRegex, boolean includeMatches, boolean searchDetailedLogs, boolean collapseRepeatedEntries) {
		// No validation happens here, and the DefaultValue annotations apply only to query
		// binding: instances built here or by Jackson keep the given or Java default values, e.g.
		// endTimestamp 0 and includeMatches false.
		this.maxResults = maxResults;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.oldestTimestamp = oldestTimestamp;
		this.filterRegex = filterRegex;
		this.includeMatches = includeMatches;
		this.searchDetailedLogs = searchDetailedLogs;
		this.collapseRepeatedEntries = collapseRepeatedEntries;
	}

	/** Returns maximum number of results. */
	public int getMaxResults() {
		// 0 means all entries; 100 when the query parameter is omitted.
		return maxResults;
	}

	/** The timestamp of the earliest log entry that should be returned */
	public long getStartTimestamp() {
		// A start later than the end inverts the sort order rather than yielding an empty range.
		return startTimestamp;
	}

	/** The timestamp of the latest log entry that should be returned */
	public long getEndTimestamp() {
		// Defaults to Long.MAX_VALUE in queries, i.e. no upper bound.
		return endTimestamp;
	}

	/**
	 * The timestamp of the oldest log entry to include, if log entries are being
	 * grouped.
	 */
	public long getOldestTimestamp() {
		// Used to decide how collapsed entries are shown; 0 in queries when omitted.
		return oldestTimestamp;
	}

	/**
	 * An optional regex, which is used to filter return values if supplied. If it is
	 * <code>null</code>, no filtering will apply.
	 */
	public String getFilterRegex() {
		// Null disables filtering; isIncludeMatches decides whether matches are kept or removed.
		return filterRegex;
	}

	/** Whether to include matches of {@link #getFilterRegex()}. */
	public boolean isIncludeMatches() {
		return includeMatches;
	}

	/** Whether to also search detailed log entries for {@link #getFilterRegex()}. */
	public boolean isSearchDetailedLogs() {
		// Searching the detailed messages as well may be expensive.
		return searchDetailedLogs;
	}

	/** Whether to collapse repeated entries. */
	public boolean isCollapseRepeatedEntries() {
		return collapseRepeatedEntries;
	}
}
