package com.melnevo.index.code_change;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A region of a file with the time of its last change. As stored in the {@link CodeChangeIndex}, start and end are
 * character offsets (end exclusive); as returned by {@link CodeChangeUtils#filterAndConvertToLineRegions}, they are
 * 1-based lines, both inclusive.
 */
public class ChangeRegion implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The start of the region. */
	@JsonProperty("start")
	private final int start;

	/** The end of the region. */
	@JsonProperty("end")
	private final int end;

	/** The time of the last change of the region. */
	@JsonProperty("timestamp")
	private final long timestamp;

	/** Constructor. */
	@JsonCreator
	public ChangeRegion(@JsonProperty("start") int start, @JsonProperty("end") int end,
			@JsonProperty("timestamp") long timestamp) {
		this.start = start;
		this.end = end;
		this.timestamp = timestamp;
	}

	/** @see #start */
	public int getStart() {
		return start;
	}

	/** @see #end */
	public int getEnd() {
		return end;
	}

	/** @see #timestamp */
	public long getTimestamp() {
		return timestamp;
	}
}
