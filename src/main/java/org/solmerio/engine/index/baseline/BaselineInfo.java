package org.solmerio.engine.index.baseline;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A named point in time of a project, used as the baseline for deltas and trends (e.g. "Release 1.0"). */
@IndexValueClass
public class BaselineInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the baseline. */
	@JsonProperty("name")
	private final String name;

	/** A description of the baseline (may be <code>null</code>). */
	@JsonProperty("description")
	private final String description;

	/** The timestamp of the baseline (milliseconds since 1970). */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public BaselineInfo(@JsonProperty("name") String name, @JsonProperty("description") String description,
			@JsonProperty("timestamp") long timestamp) {
		this.name = name;
		this.description = description;
		this.timestamp = timestamp;
	}

	/** Returns the name of the baseline. */
	public String getName() {
		return name;
	}

	/** Returns the timestamp of the baseline. */
	public long getTimestamp() {
		return timestamp;
	}
}
