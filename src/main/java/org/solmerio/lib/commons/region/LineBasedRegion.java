package org.solmerio.lib.commons.region;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A region of lines. Start and end are inclusive. */
public class LineBasedRegion extends SimpleRegion {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public LineBasedRegion(@JsonProperty(START_PROPERTY) int start, @JsonProperty(END_PROPERTY) int end) {
		super(start, end);
	}
}
