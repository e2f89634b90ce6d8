package org.solmerio.engine.service.admin;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.logs.LogServiceUtils;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.timestamped.LogIndexesWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.LimitedWriter;

/**
 * This class allows to download the log files connected to a project or global,
 */
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "The file.", description = "Retrieves the log")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "min-severity", description = "The required severity of the returned messages (info, warn, error)."),
		@ASolmeRioServiceParameterDoc(name = LogDownloadServiceBase.MAX_RESULTS_PARAMETER, description = "The maximum number of log entries to retrieve. "
				+ "It is highly recommended to set this parameter. If the result list is too large, "
				+ "the list is truncated at the end (if newestEntriesFirst is true, "
				+ "then the oldest entries are truncated).", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.PROJECT_PARAMETER, description = "The project to retrieve the log entries for. "
				+ "May be empty or 'All Projects' to retrieve all projects.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.START_TIMESTAMP_PARAMETER, description = "Timestamp for the first entry in the result list. Default " +
						"is 0.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.END_TIMESTAMP_PARAMETER, description = "Timestamp for the last entry in the result list. Default " +
						"is Long.MAX_VALUE.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.NEWEST_ENTRIES_FIRST, description = "Indicates whether entries should be sorted with the newest or oldest timestamp first." +
				" Default is true.", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.LOG_ENTRY_FILTER_REGEX, description = "Regex used to filter log entries (default is to include all)", required = false),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = LogDownloadServiceBase.INCLUDE_REGEX_MATCHING_LOG_ENTRIES, description = "Whether matches with the regex should be included or not (default is true)", required = false),
		})
public abstract class LogDownloadServiceBase<SHORT_LOG_ENTRY extends ShortLogEntryBase, DETAILED_LOG_ENTRY extends DetailedLogEntryBase>
		extends SolmeRioServiceBase {

	/** The project to search for. */
	/* package */static final String PROJECT_PARAMETER = "project";

	/** The maximum number of results to return. */
	/* package */static final String MAX_RESULTS_PARAMETER = "max-results";

	/** The maximum number of characters to return. */
	/* package */static final String MAX_CHARS_PARAMETER = "max-chars";

	/** Initial size of the time interval used for collecting log entries. */
	private static final long DEFAULT_START_INTERVAL = DateUtils.MILLIS_PER_SECOND;

	/** Timestamp for the first entry in the result list */
	public static final String START_TIMESTAMP_PARAMETER = "from";

	/** Timestamp for the last entry in the result list */
	public static final String END_TIMESTAMP_PARAMETER = "to";

	/**
	 * Indicates whether entries should be sorted with the newest or oldest timestamp first.
	 */
	public static final String NEWEST_ENTRIES_FIRST = "newestEntriesFirst";

	/** Regex used to filter out results */
	public static final String LOG_ENTRY_FILTER_REGEX = "entryFilteringRegex";

	/** Switch to include or exclude entries which match with the regex */
	public static final String INCLUDE_REGEX_MATCHING_LOG_ENTRIES = "includeMatches";

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		// The permission is checked before any parameter is read or any index is opened.
		getPermissions().checkViewSystemStatus();

		ELogLevel minLogLevel = LogServiceUtils.getMinLogLevel(query);
		String project = LogServiceUtils.getProject(query);
		// -1 means unlimited. Later code treats any negative value the same way.
		int maxResults = query.getIntParameter(MAX_RESULTS_PARAMETER, -1);
		int maxChars = query.getIntParameter(MAX_CHARS_PARAMETER, -1);
		// A negative start is raised to 0.
		long start = Math.max(query.getLongParameter(START_TIMESTAMP_PARAMETER, 0), 0);
		long end = query.getLongParameter(END_TIMESTAMP_PARAMETER, Long.MAX_VALUE);
		boolean newestEntriesFirst = query.getBooleanParameter(NEWEST_ENTRIES_FIRST, true);
		// This may be null or empty, which means no regex filtering. In that case includeMatches
		// has no effect.
		String logEntryFilterRegex = query.getStringParameter(LOG_ENTRY_FILTER_REGEX);
		boolean includeMatchingEntries = query.getBooleanParameter(INCLUDE_REGEX_MATCHING_LOG_ENTRIES, true);

		String resultString = getEntriesAsString(minLogLevel, project, maxResults, maxChars, start, end,
				newestEntriesFirst, logEntryFilterRegex, includeMatchingEntries);

		Map<String, String> fileDownloadHeader = HttpResult.getFileDownloadHeader(getExportedFilename(), "txt");
		return new HttpResult(EMimeType.PLAIN, resultString, fileDownloadHeader);
	}

	/** Return the filename for the exported filename */
	protected abstract String getExportedFilename();

	/**
	 *
	 * Get the content of the selected log file and return it as a String.
	 *
	 * @param minLogLevel           The minimum log level of the returned entries.
	 * @param maxResults            The maximum number of results to return.
	 * @param maxChars              The maximum number of characters to return.
	 * @param start                 Timestamp for the first entry in the result
	 *                              list.
	 * @param end                   Timestamp for the last entry in the result
	 *                              list.
	 * @param newestEntriesFirst    Whether newest or oldest entries should be
	 *                              listed first.
	 * @param logEntryFilterRegex   If non-null and non-empty, filter results from
	 *                              this log entry regex.
	 * @param includeRegexMatchings If set, only matching entries will be included.
	 *                              Otherwise, only non-matching entries will be
	 *                              included.
	 * @return the entries as string
	 * @throws StorageException
	 */
	public String getEntriesAsString(ELogLevel minLogLevel, String project, int maxResults, int maxChars, long start,
			long end, boolean newestEntriesFirst, String logEntryFilterRegex, boolean includeRegexMatchings)
			throws StorageException {
		LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index = getLogIndex(minLogLevel, project);

		List<SHORT_LOG_ENTRY> logEntries;

		// collect all relevant log entries
		if (maxResults == -1 && start == 0 && end == Long.MAX_VALUE && StringUtils.isEmpty(logEntryFilterRegex)) {
			// This fast path applies when there is no result limit, no time range and no regex. It
			// reads everything in one call. maxChars does not influence which path is taken.
			logEntries = new ArrayList<>(getAllLogEntriesBetween(0, Long.MAX_VALUE, newestEntriesFirst, index));
		} else {
			// End is capped at the current time so the backward stepping starts there and not at
			// Long.MAX_VALUE. This keeps the doubling interval small enough that it cannot
			// overflow before lower reaches start.
			end = Math.min(Instant.now().toEpochMilli(), end);
			logEntries = getEntries(index, maxResults, start, end, newestEntriesFirst, logEntryFilterRegex,
					includeRegexMatchings);
		}
		// stream the resulting content
		Writer out;
		// With a non-negative maxChars, the output is limited by LimitedWriter. The filter header
		// line goes through the same writer, so it counts toward the limit.
		if (maxChars >= 0) {
			out = new LimitedWriter(new StringWriter(), maxChars);
		} else {
			out = new StringWriter();
		}
		PrintWriter writer = new PrintWriter(out);
		writer.print(printFiltersToCommentLine(maxResults, maxChars, start, end, newestEntriesFirst,
				logEntryFilterRegex, includeRegexMatchings));
		writeEntries(index, writer, logEntries);

		// Flush so everything written through the PrintWriter has reached out before out is read.
		writer.flush();
		return out.toString();
	}

	/**
	 * Collects entries from the log index that fit into the time interval between
	 * start and end. Starts at the end and steps backwards, as the newest entries
	 * most likely are interesting.
	 */
	private List<SHORT_LOG_ENTRY> getEntries(LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			int maxResults, long start, long end, boolean newestEntriesFirst, String logEntryFilterRegex,
			boolean includeRegexMatchings) throws StorageException {
		// Windows start at one second and double in size going backwards. For example, with
		// end=10000 and start=0 they are [9000,10000], [7000,9000], [3000,7000] and [0,3000], and
		// the loop stops once lower equals start.
		long interval = DEFAULT_START_INTERVAL;
		long upper = end;
		long lower = Math.max(start, upper - interval);
		Pattern entryMatchingPattern;
		if (!StringUtils.isEmpty(logEntryFilterRegex)) {
			// Filter regexes are matched case-insensitively.
			entryMatchingPattern = Pattern.compile(logEntryFilterRegex, Pattern.CASE_INSENSITIVE);
		} else {
			entryMatchingPattern = null;
		}

		List<SHORT_LOG_ENTRY> result = new ArrayList<>(
				getAllLogEntriesBetween(lower, upper, newestEntriesFirst, index));

		// step backwards through history until we reach the maximum number of
		// entries or there are no more entries
		while ((maxResults < 0 || result.size() < maxResults) && lower > start) {
			// Each new window ends where the previous one began, so the windows cover the range
			// without gaps.
			upper = lower;
			interval *= 2;
			lower = Math.max(start, lower - interval);

			result.addAll(getAllLogEntriesBetween(lower, upper, newestEntriesFirst, index));
		}
		// filter the collected entries by the regex
		if (!StringUtils.isEmpty(logEntryFilterRegex)) {
			// An entry is kept when its match result equals includeRegexMatchings. The maxResults
			// check in the loop counts entries before this filter, so fewer than maxResults may
			// remain afterwards.
			result = CollectionUtils.filter(result,
					entry -> includeRegexMatchings == logEntryMatchesRegex(entryMatchingPattern, entry));
		}
		// A final sort is required. Windows are appended newest-window-first whatever the ordering
		// flag says, so the concatenated list is not in the requested order.
		return sortAndTruncateResult(result, newestEntriesFirst, maxResults);
	}

	/**
	 * Get all log entries between lowerTimestamp and upperTimestamp but do not
	 * filter or limit the result.
	 */
	private List<SHORT_LOG_ENTRY> getAllLogEntriesBetween(long lowerTimestamp, long upperTimestamp,
			boolean newestEntriesFirst, LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index)
			throws StorageException {
		return index.getEntries(lowerTimestamp, upperTimestamp, newestEntriesFirst);
	}

	/** Sort the entries and remove too many elements */
	private List<SHORT_LOG_ENTRY> sortAndTruncateResult(List<SHORT_LOG_ENTRY> result, boolean newestEntriesFirst,
			int maxResults) {
		// Entries are ordered by their natural order, reversed for newest first. Truncation keeps
		// the head of the list, so with newest first the oldest entries are dropped.
		Comparator<SHORT_LOG_ENTRY> entryComparator = Comparator.naturalOrder();
		if (newestEntriesFirst) {
			entryComparator = entryComparator.reversed();
		}

		Collections.sort(result, entryComparator);

		if (maxResults >= 0 && result.size() > maxResults) {
			// subList returns a view backed by the sorted list, not a copy.
			result = result.subList(0, maxResults);
		}
		return result;
	}

	/**
	 * Print the filters to be applied for this query.
	 *
	 * @param maxResults          Maximum number of log entries
	 * @param maxChars            Maximum number of characters
	 * @param start               Oldest date
	 * @param end                 Newest date
	 * @param newestEntriesFirst  Whether newest or oldest entries first.
	 * @param regex               Pattern to filter log messages
	 * @param includeRegexMatches If set, only matching entries will be included.
	 *                            Otherwise, only non-matching entries will be
	 *                            included.
	 * @return the set filters as a single line
	 */
	private static String printFiltersToCommentLine(int maxResults, int maxChars, long start, long end,
			boolean newestEntriesFirst, String regex, boolean includeRegexMatches) {
		String sorting;
		if (newestEntriesFirst) {
			sorting = "newest first";
		} else {
			sorting = "oldest first";
		}
		String stringInclude;
		if (includeRegexMatches) {
			stringInclude = "included";
		} else {
			stringInclude = "excluded";
		}
		String maxResultsString = String.valueOf(maxResults);
		// Any negative limit is printed as "unlimited". A null regex is printed as "null".
		if (maxResults < 0) {
			maxResultsString = "unlimited";
		}
		String maxCharsString = String.valueOf(maxChars);
		if (maxChars < 0) {
			maxCharsString = "unlimited";
		}
		return "Filters: Max results: " + maxResultsString + ", max characters: " + maxCharsString
				+ ", start date " + new Date(start).toString() + " (timestamp " + start
				+ "), oldest date: " + new Date(end).toString() + " (timestamp " + end
				+ "), sorting: " + sorting + ", regex: " + regex + " (matching entries are "
				+ stringInclude + ")\n";
	}

	/** Check whether a log entry matches the pattern */
	protected abstract boolean logEntryMatchesRegex(Pattern regex, SHORT_LOG_ENTRY entry);

	/** Write the given log entries to the writer */
	protected abstract void writeEntries(LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> index,
			PrintWriter writer, List<SHORT_LOG_ENTRY> logEntries) throws StorageException;

	/** Get the log indexes different log entries */
	protected abstract LogIndexesWrapper<SHORT_LOG_ENTRY, DETAILED_LOG_ENTRY> getLogIndex(ELogLevel minLogLevel,
			String project) throws StorageException;
}
