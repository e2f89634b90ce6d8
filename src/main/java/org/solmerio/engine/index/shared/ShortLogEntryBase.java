package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CriticalEventShortWorkerLog;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class to represent short events from the EMS stored inside an index.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = ShortWorkerLog.class)
@JsonSubTypes({
		// These names are written into the stored "type" property, so renaming one stops stored
		// entries of that class from being read back. Entries with no "type" property are read as
		// ShortWorkerLog.
		@JsonSubTypes.Type(value = CriticalEventShortWorkerLog.class, name = "CriticalEventShortWorkerLog"),
		@JsonSubTypes.Type(value = ShortCriticalEventLog.class, name = "ShortCriticalEventLog"),
		@JsonSubTypes.Type(value = ShortJavaScriptErrorLog.class, name = "ShortJavaScriptErrorLog"),
		@JsonSubTypes.Type(value = ShortServiceLog.class, name = "ShortServiceLog"),
		@JsonSubTypes.Type(value = ShortWorkerLog.class, name = "ShortWorkerLog") })
@IndexValueClass
public abstract class ShortLogEntryBase extends TimestampedObjectBase {

	/** version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Property name for <code>fatalCount</code> used to sort groups. */
	protected static final String FATAL_ERROR_COUNT_PROPERTY_NAME = "fatalCount";

	/** Property name for <code>errorCount</code> used to sort groups. */
	protected static final String ERROR_COUNT_PROPERTY_NAME = "errorCount";

	/** Property name for <code>warningCount</code> used to sort groups. */
	protected static final String WARNING_COUNT_PROPERTY_NAME = "warningCount";

	/** Property name for <code>projectName</code> used to sort groups. */
	protected static final String PROJECT_NAME_PROPERTY_NAME = "projectName";

	/** The pattern used to match commit descriptors */
	private static final Pattern COMMIT_DESCRIPTOR_PATTERN = Pattern.compile("([^\\s]+)@(\\d+)");

	/** Number of fatal errors. */
	@JsonProperty(FATAL_ERROR_COUNT_PROPERTY_NAME)
	private final int fatalCount;

	/** Number of errors. */
	@JsonProperty(ERROR_COUNT_PROPERTY_NAME)
	private final int errorCount;

	/** Number of warnings. */
	@JsonProperty(WARNING_COUNT_PROPERTY_NAME)
	private final int warningCount;

	/** The ID of the log's project. */
	@JsonProperty(PROJECT_NAME_PROPERTY_NAME)
	private @Nullable IProjectId projectId;

	/**
	 * Constructor.
	 *
	 * @param timestamp
	 *            the date, in the case of logs about a build the start date of
	 *            the build, in milliseconds since the epoch of 1970-01-01T00:00Z
	 */
	protected ShortLogEntryBase(long timestamp, int fatalCount, int errorCount, int warningCount,
			IProjectId projectId) {
		super(timestamp);
		this.fatalCount = fatalCount;
		this.errorCount = errorCount;
		this.warningCount = warningCount;
		this.projectId = projectId;
	}

	/** @see #fatalCount */
	public int getFatalCount() {
		return fatalCount;
	}

	/** @see #errorCount */
	public int getErrorCount() {
		return errorCount;
	}

	/** @see #warningCount */
	public int getWarningCount() {
		return warningCount;
	}

	/** @see #projectId */
	public @Nullable IProjectId getProjectId() {
		return projectId;
	}

	/**
	 * Sets available fields for {@link #projectId}.
	 */
	public void setProjectId(@Nullable PublicProjectId projectId) {
		this.projectId = projectId;
	}

	/** Returns whether the log matches the given pattern at any position. */
	public final boolean matches(Pattern pattern) {
		// Null criteria are skipped before matching. find() accepts a match anywhere in a string,
		// and the first criterion that matches ends the search.
		return getFilterCriteria().filter(Objects::nonNull).map(pattern::matcher).anyMatch(Matcher::find);
	}

	/** Return all non-primitive attributes which should be matched. */
	protected Stream<String> getFilterCriteria() {
		long timestamp = getTimestamp();
		// The timestamp is offered both as raw milliseconds and as Date.toString() text in the JVM
		// default zone, so a pattern can hit either form.
		return Stream.of(Long.toString(timestamp), new Date(timestamp).toString());
	}

	/** Returns the event description. */
	public String getFormattedLogEntry() {
		StringBuilder logEntry = new StringBuilder();

		// Fields come first and statistics second. Subclasses may override either step, and
		// ShortJavaScriptErrorLog empties the statistics step.
		appendFields(logEntry);
		appendErrorStatistics(logEntry);

		return logEntry.toString();
	}

	/** Adds all fields to the {@link StringBuilder}. */
	protected void appendFields(StringBuilder builder) {
		builder.append(getTimestampFormatted()).append(" ");
		builder.append("(timestamp: ").append(getTimestamp()).append(") ");
		builder.append(projectId).append(" ");
	}

	/** Adds error statistics to the {@link StringBuilder}. */
	protected void appendErrorStatistics(StringBuilder builder) {
		// Only the error and warning counts are printed here.
		builder.append(errorCount).append(" errors ");
		builder.append(warningCount).append(" warnings ");
	}

	/**
	 * Processes a log message, appending the corresponding date to each
	 * timestamp of a commit descriptor.
	 */
	protected static String formatTimestampsAsDates(String message) {
		// A match is a run of non-whitespace, then "@", then digits. For example, "master@1000"
		// yields the timestamp 1000.
		Matcher commitDescriptorMatcher = COMMIT_DESCRIPTOR_PATTERN.matcher(message);
		// A digit run beyond the long range makes parseLong throw NumberFormatException. The set
		// keeps each timestamp once, because replace() already rewrites every occurrence.
		Set<Long> timestamps = commitDescriptorMatcher.results().map(match -> Long.parseLong(match.group(2)))
				.collect(Collectors.toSet());
		for (long timestamp : timestamps) {
			String date = DateTimeUtils.getUiFormattedDateString(timestamp);
			// For example, "master@1000" becomes "master@1000 (" plus the UI-formatted date for
			// 1000 plus ")".
			message = message.replace("@" + timestamp, "@" + timestamp + " (" + date + ")");
		}
		return message;
	}
}
