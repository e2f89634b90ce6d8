package org.solmerio.lib.commons.region;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A region between a start and an end position, both inclusive. A region whose end lies before its start is empty.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class SimpleRegion implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The JSON property of {@link #start}. */
	protected static final String START_PROPERTY = "start";

	/** The JSON property of {@link #end}. */
	protected static final String END_PROPERTY = "end";

	/** The start position (inclusive). */
	@JsonProperty(START_PROPERTY)
	private final int start;

	/** The end position (inclusive). */
	@JsonProperty(END_PROPERTY)
	private final int end;

	/** Constructor. */
	@JsonCreator
	public SimpleRegion(@JsonProperty(START_PROPERTY) int start, @JsonProperty(END_PROPERTY) int end) {
		this.start = start;
		this.end = end;
	}

	/** @see #start */
	public int getStart() {
		return start;
	}

	/** @see #end */
	public int getEnd() {
		return end;
	}

	/** Returns the number of positions in this region (0 if empty). */
	public int getLength() {
		return Math.max(0, end - start + 1);
	}

	/** Returns whether the region contains no position, i.e. its end lies before its start. */
	public boolean isEmpty() {
		return end < start;
	}

	/** Returns whether this region and the given one share at least one position. */
	public boolean overlaps(SimpleRegion other) {
		return !isEmpty() && !other.isEmpty() && start <= other.end && other.start <= end;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		SimpleRegion region = (SimpleRegion) other;
		return start == region.start && end == region.end;
	}

	@Override
	public int hashCode() {
		return 31 * start + end;
	}

	/** Returns the region as "start-end". */
	@Override
	public String toString() {
		return start + "-" + end;
	}
}
