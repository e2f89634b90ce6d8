/*
 * Detailed log entry for a single service call, holding request metadata beside the timestamp and
 * logging events kept by DetailedLogEntryBase. Its fields are public and final and are set once by
 * the Jackson creator constructor, which serves both for deserialization and for building new
 * entries. DetailedLogEntryBase registers it under the JSON type name DetailedServiceLog. It
 * overrides neither getFilterCriteria nor appendFields, so pattern matching and the formatted
 * entry use only the timestamp and logging event messages, never the request fields.
 */
package org.solmerio.engine.index.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.util.Collection;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.logging.LoggingEventTransport;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Store for service call log details. */
@IndexValueClass
public class DetailedServiceLog extends DetailedLogEntryBase {

	private static final long serialVersionUID = 1L;

	/**
	 * These constants keep the JSON names identical on field annotations and constructor
	 * parameters; the other properties repeat their names as string literals, so renaming one of
	 * those means changing both places.
	 */
	private static final String REQUEST_ID_PROPERTY_NAME = "requestId";
	private static final String URI_PROPERTY_NAME = "uri";
	private static final String REQUEST_TIME_IN_MILLISECONDS_PROPERTY_NAME = "requestTimeInMilliseconds";
	private static final String IP_ADDRESS_PROPERTY_NAME = "ipAddress";
	private static final String USER_AGENT_PROPERTY_NAME = "userAgent";

	/** Request ID */
	@JsonProperty(REQUEST_ID_PROPERTY_NAME)
	public final String requestId;

	/** Request's HTTP Method */
	@JsonProperty("httpMethod")
	public final @Nullable String httpMethod;

	/** Requested URI */
	@JsonProperty(URI_PROPERTY_NAME)
	public final URI uri;

	/** Requested target e.g. class and method name */
	@JsonProperty("target")
	public final String target;

	/** Parameters used for the call */
	@JsonProperty("parameters")
	public final String parameters;

	/** The time the server needed to process the Request in milliseconds */
	@JsonProperty(REQUEST_TIME_IN_MILLISECONDS_PROPERTY_NAME)
	public final long requestTimeInMilliseconds;

	/** Requesting user */
	@JsonProperty("username")
	public final String username;

	/** The IP-address the request originates from */
	@JsonProperty(IP_ADDRESS_PROPERTY_NAME)
	public final String ipAddress;

	/** User agent used */
	@JsonProperty(USER_AGENT_PROPERTY_NAME)
	public final String userAgent;

	/** Constructor */
	@JsonCreator
	public DetailedServiceLog(@JsonProperty("timestamp") long timestamp,
			@JsonProperty(LOGGING_EVENTS_PROPERTY_NAME) Collection<LoggingEventTransport> loggingEvents,
			@JsonProperty(REQUEST_ID_PROPERTY_NAME) String requestId,
			@JsonProperty("httpMethod") @Nullable String httpMethod,
			@JsonProperty(URI_PROPERTY_NAME) URI uri,
			@JsonProperty("target") String target,
			@JsonProperty("parameters") String parameters,
			@JsonProperty(REQUEST_TIME_IN_MILLISECONDS_PROPERTY_NAME) long requestTimeInMilliseconds,
			@JsonProperty("username") String username,
			@JsonProperty(IP_ADDRESS_PROPERTY_NAME) String ipAddress,
			@JsonProperty(USER_AGENT_PROPERTY_NAME) String userAgent) {
		// The base constructor copies the logging events into its own list, so a null collection
		// fails here.
		super(timestamp, loggingEvents);
		this.requestId = requestId;
		// Only httpMethod is marked nullable.
		this.httpMethod = httpMethod;
		this.uri = uri;
		this.target = target;
		this.parameters = parameters;
		this.requestTimeInMilliseconds = requestTimeInMilliseconds;
		this.username = username;
		this.ipAddress = ipAddress;
		this.userAgent = userAgent;
	}
}
