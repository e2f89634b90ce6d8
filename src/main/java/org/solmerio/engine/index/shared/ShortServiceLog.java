package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.stream.Stream;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Class to represent short events from a service invocation.
 */
@IndexValueClass
public class ShortServiceLog extends ShortLogEntryBase {

	/** version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Property name for <code>target</code> used to sort groups. */
	public static final String TARGET_PROPERTY_NAME = "target";

	/** Property name for <code>httpMethod</code> used to sort groups. */
	public static final String HTTP_METHOD_PROPERTY_NAME = "httpMethod";

	/** Property name for <code>username</code> used to sort groups. */
	public static final String USERNAME_PROPERTY_NAME = "username";

	/** Property name for <code>parameters</code> used to sort groups. */
	public static final String PARAMETERS_PROPERTY_NAME = "parameters";

	/** Event target (Service class). */
	@JsonProperty(TARGET_PROPERTY_NAME)
	public final String target;

	/** HTTP method. */
	@JsonProperty(HTTP_METHOD_PROPERTY_NAME)
	public final @Nullable String httpMethod;

	/** Logged in user. */
	@JsonProperty(USERNAME_PROPERTY_NAME)
	public final String username;

	/** Service parameters. */
	@JsonProperty(PARAMETERS_PROPERTY_NAME)
	public final String parameters;

	/** Constructor. */
	public ShortServiceLog(long timestamp, String target, @Nullable String httpMethod, String username,
			String parameters, int fatalCount, int errorCount, int warningCount, InternalProjectId projectId) {
		// Unlike the JavaScript log, a service log takes its counts from the caller.
		super(timestamp, fatalCount, errorCount, warningCount, projectId);
		this.target = target;
		// httpMethod may be null, while the other strings have no null marker.
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.username = username;
	}

	/** Constructor to be used for JSON deserialization only. */
	@JsonCreator
	@VisibleForTesting
	protected ShortServiceLog(
			@JsonProperty(TIMESTAMP_PROPERTY_NAME) long timestamp,
			@JsonProperty(TARGET_PROPERTY_NAME) String target,
			@JsonProperty(HTTP_METHOD_PROPERTY_NAME) @Nullable String httpMethod,
			@JsonProperty(USERNAME_PROPERTY_NAME) String username,
			@JsonProperty(PARAMETERS_PROPERTY_NAME) String parameters,
			@JsonProperty(FATAL_ERROR_COUNT_PROPERTY_NAME) int fatalCount,
			@JsonProperty(ERROR_COUNT_PROPERTY_NAME) int errorCount,
			@JsonProperty(WARNING_COUNT_PROPERTY_NAME) int warningCount,
			@JsonProperty(PROJECT_NAME_PROPERTY_NAME) PublicProjectId projectId) {
		super(timestamp, fatalCount, errorCount, warningCount, projectId);
		this.target = target;
		this.httpMethod = httpMethod;
		this.parameters = parameters;
		this.username = username;
	}

	/** @see #target */
	public String getTarget() {
		return target;
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}

	/** Returns a string representation of the current <code>ServiceLog</code> */
	@Override
	public String toString() {
		// The parts are joined in the order method, target, project, parameters, user.
		return StringUtils.concat(Arrays.asList(httpMethod, target, getProjectId(), parameters, username));
	}

	@Override
	protected Stream<String> getFilterCriteria() {
		// A null httpMethod is allowed here because matches() skips null criteria.
		return Stream.concat(super.getFilterCriteria(), Stream.of(target, httpMethod, username, parameters));
	}

	@Override
	protected void appendFields(StringBuilder builder) {
		super.appendFields(builder);

		builder.append(target).append(" ");
		// A null httpMethod is printed as the text "null" by StringBuilder.
		builder.append(httpMethod).append(" ");
		builder.append(parameters).append(" ");
		builder.append(username).append(" ");
	}
}
