package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.stream.Stream;

import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Class to represent short events from a logged JavaScript error.
 */
@IndexValueClass
public class ShortJavaScriptErrorLog extends ShortLogEntryBase {

	/** Property name for <code>errorMessage</code> used to sort groups. */
	private static final String ERROR_MESSAGE_PROPERTY_NAME = "errorMessage";

	/** Property name for <code>url</code> used to sort groups. */
	private static final String URL_PROPERTY_NAME = "url";

	/** Property name for <code>user</code> used to sort groups. */
	private static final String USER_PROPERTY_NAME = "user";

	/** Property name for <code>stacktrace</code> used to sort groups. */
	private static final String STACKTRACE_PROPERTY_NAME = "stacktrace";

	/** Property name for <code>browser</code> used to sort groups. */
	private static final String BROWSER_PROPERTY_NAME = "browser";

	/** Error message of the exception which interrupted the process. */
	@JsonProperty(ERROR_MESSAGE_PROPERTY_NAME)
	private final String errorMessage;

	/** The URL which was requested. */
	@JsonProperty(URL_PROPERTY_NAME)
	private final String url;

	/** The user which requested the URL. Can be anonymous. */
	@JsonProperty(USER_PROPERTY_NAME)
	private final String user;

	/** The stacktrace of the thrown exception. */
	@JsonProperty(STACKTRACE_PROPERTY_NAME)
	private final String stacktrace;

	/** The browser and browser version of the user's browser. */
	@JsonProperty(BROWSER_PROPERTY_NAME)
	private final String browser;

	/** version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor */
	public ShortJavaScriptErrorLog(long timestamp, InternalProjectId projectId, String errorMessage, String url,
			String user, String browser) {
		// Each JavaScript error log stands for exactly one error, so the counts are fixed at zero
		// fatal, one error and zero warnings.
		super(timestamp, 0, 1, 0, projectId);
		// Only the first line becomes the message. For example, "TypeError: x\n at f (a.js:1)"
		// gives "TypeError: x". A message without a newline is kept whole, and a null message
		// throws NullPointerException here.
		this.errorMessage = errorMessage.split("\n")[0];
		// The full text, including the first line, is kept as the stacktrace.
		this.stacktrace = errorMessage;
		this.url = url;
		this.user = user;
		this.browser = browser;
	}

	/** Constructor to be used for JSON deserialization only. */
	@JsonCreator
	@VisibleForTesting
	protected ShortJavaScriptErrorLog(
			@JsonProperty(TIMESTAMP_PROPERTY_NAME) long timestamp,
			@JsonProperty(PROJECT_NAME_PROPERTY_NAME) PublicProjectId projectId,
			@JsonProperty(ERROR_MESSAGE_PROPERTY_NAME) String errorMessage,
			@JsonProperty(STACKTRACE_PROPERTY_NAME) String stacktrace,
			@JsonProperty(URL_PROPERTY_NAME) String url,
			@JsonProperty(USER_PROPERTY_NAME) String user,
			@JsonProperty(BROWSER_PROPERTY_NAME) String browser) {
		// The counts match the public constructor, so a deserialized entry still reports one
		// error.
		super(timestamp, 0, 1, 0, projectId);
		// Stored values are taken as they are, with no first-line split, because the message was
		// already cut when it was first written.
		this.errorMessage = errorMessage;
		this.stacktrace = stacktrace;
		this.url = url;
		this.user = user;
		this.browser = browser;
	}

	/**
	 * Conversion constructor that can be used to rename projects.
	 */
	public ShortJavaScriptErrorLog(ShortJavaScriptErrorLog log, InternalProjectId newProject) {
		this(log.getTimestamp(), newProject, log.getStacktrace(), log.getUrl(), log.getUser(),
				log.getBrowser());
	}

	/**
	 * Returns the stacktrace of the thrown exception.
	 */
	public String getStacktrace() {
		return stacktrace;
	}

	/**
	 * Returns the error message of the exception which interrupted the process.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// These fields are added to the base timestamp strings so a filter pattern can match any
		// of them. Null fields are dropped in matches().
		return Stream.concat(super.getFilterCriteria(),
				Stream.of(errorMessage, url, user, stacktrace, browser));
	}

	/**
	 * Returns the URL which was requested.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the user which requested the URL. Can be anonymous.
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Returns the browser and browser version of the user's browser.
	 */
	public String getBrowser() {
		return browser;
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);

		// Each "\n " starts the next label on a new line with a leading space.
		builder.append("Project Name: ").append(getProjectId()).append("\n ");
		builder.append("User: ").append(user).append("\n ");
		builder.append("URL: ").append(url).append("\n ");
		builder.append("Stacktrace: \n").append(stacktrace).append("\n");
		builder.append("User Agent: \n").append(browser);
	}

	/**
	 * This override leaves the method empty so getFormattedLogEntry prints no counts for a single
	 * error.
	 */
	@Override
	protected void appendErrorStatistics(StringBuilder builder) {
		// do not print any error statistic (this log represents one error)
	}
}
