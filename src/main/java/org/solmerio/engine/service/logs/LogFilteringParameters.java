package org.solmerio.engine.service.logs;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Parameters that can be used to filter and format log entry responses.
 */
@ExportToTypeScript
public class LogFilteringParameters {

	/**
	 * The maximum number of log entries to return.
	 */
	@JsonProperty("maxResults")
	@QueryParam("maxResults")
	@io.swagger.v3.oas.annotations.Parameter(description = "The maximum number of log entries to return, or 0 to return all entries.")
	@DefaultValue("100")
	private int maxResults;

	/**
	 * The timestamp of the earliest log entry to include. Also
	 * determines order (descending if startTimestamp > endTimestamp).
	 */
	@JsonProperty("startTimestamp")
	@QueryParam("startTimestamp")
	@io.swagger.v3.oas.annotations.Parameter(description = "The timestamp of the earliest log entry to include. If"
			+ " greater than endTimestamp, sort order is inverted.")
	private long startTimestamp;

	/**
	 * The timestamp after which to stop returning messages.
	 */
	@JsonProperty("endTimestamp")
	@QueryParam("endTimestamp")
	@io.swagger.v3.oas.annotations.Parameter(description = "The timestamp of the latest log entry to include. If smaller"
			+ " than endTimestamp, sort order is inverted.")
	@DefaultValue("" + Long.MAX_VALUE)
	private long endTimestamp;

	/**
	 * The timestamp of the oldest log entry that will be displayed. Necessary to
	 * determine display of collapsed log entries.
	 */
	@JsonProperty("oldestTimestamp")
	@QueryParam("oldestTimestamp")
	@io.swagger.v3.oas.annotations.Parameter(description = "The timestamp of the oldest log entry that will be displayed."
			+ " This is necessary to determine display of collapsed log entries.")
	@DefaultValue("0")
	private long oldestTimestamp;

	/**
	 * An optional regular expression used for filtering log entries.
	 */
	@JsonProperty("filterRegex")
	@QueryParam("filterRegex")
	@io.swagger.v3.oas.annotations.Parameter(description = "Optional regular expression used for filtering log entries.")
	private String filterRegex;

	/**
	 * Whether to include or exclude matches of the filterRegex. Defaults to true.
	 */
	@JsonProperty("includeMatches")
	@QueryParam("includeMatches")
	@io.swagger.v3.oas.annotations.Parameter(description = "Whether to include or exclude matches of the filterRegex.")
	@DefaultValue("true")
	private boolean includeMatches;

	/**
	 * Whether to search detailed messages (may be expensive).
	 */
	@JsonProperty("searchDetailedLogs")
	@QueryParam("searchDetailedLogs")
	@io.swagger.v3.oas.annotations.Parameter(description = "Whether to search detailed log messages (may be expensive)")
	@DefaultValue("false")
	private boolean searchDetailedLogs;

	/**
	 * Whether to collapse repeated entries
	 */
	@JsonProperty("collapseRepeatedEntries")
	@QueryParam("collapseRepeatedEntries")
	@io.swagger.v3.oas.annotations.Parameter(description = "Whether to collapse repeated entries")
	@DefaultValue("false")
	private boolean collapseRepeatedEntries;

	/**
	 * No-Arg constructor for Jackson.
	 */
	public LogFilteringParameters() {
	}

	public LogFilteringParameters(int maxResults, long startTimestamp, long endTimestamp, long oldestTimestamp,
			String filterRegex, boolean includeMatches, boolean searchDetailedLogs, boolean collapseRepeatedEntries) {
		this.maxResults = maxResults;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.oldestTimestamp = oldestTimestamp;
		this.filterRegex = filterRegex;
		this.includeMatches = includeMatches;
		this.searchDetailedLogs = searchDetailedLogs;
		this.collapseRepeatedEntries = collapseRepeatedEntries;
	}

	/**
	 * A value of 0 means no limit. The query-parameter default is 100.
	 */
	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * If this is greater than endTimestamp, entries are returned in descending order.
	 */
	public long getStartTimestamp() {
		return startTimestamp;
	}

	/**
	 * The query-parameter default of Long.MAX_VALUE leaves the range without an upper bound.
	 */
	public long getEndTimestamp() {
		return endTimestamp;
	}

	public long getOldestTimestamp() {
		return oldestTimestamp;
	}

	/**
	 * This may be null, in which case includeMatches has nothing to apply to.
	 */
	public String getFilterRegex() {
		return filterRegex;
	}

	/**
	 * When true, entries matching filterRegex are kept; when false, they are dropped.
	 */
	public boolean isIncludeMatches() {
		return includeMatches;
	}

	public boolean isSearchDetailedLogs() {
		return searchDetailedLogs;
	}

	public boolean isCollapseRepeatedEntries() {
		return collapseRepeatedEntries;
	}

}
