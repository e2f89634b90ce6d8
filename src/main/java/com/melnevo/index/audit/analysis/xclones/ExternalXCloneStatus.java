package com.melnevo.index.audit.analysis.xclones;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** The status of the detection of external clones: a message and the time it was set. */
@IndexValueClass
public class ExternalXCloneStatus implements Serializable {

	/** Serialization id. */
	private static final long serialVersionUID = 1;

	/** The status message. */
	@JsonProperty("message")
	private final String message;

	/** The time the status was set (milliseconds since 1970). */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Creates the status with the message, set now. */
	public ExternalXCloneStatus(String message) {
		this(message, System.currentTimeMillis());
	}

	/** Constructor. */
	@JsonCreator
	public ExternalXCloneStatus(@JsonProperty("message") String message, @JsonProperty("timestamp") long timestamp) {
		this.message = message;
		this.timestamp = timestamp;
	}

	/** Returns the message. */
	public String getMessage() {
		return message;
	}

	/** Returns the time the status was set. */
	public long getTimestamp() {
		return timestamp;
	}
}
