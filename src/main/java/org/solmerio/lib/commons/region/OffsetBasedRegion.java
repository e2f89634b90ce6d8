package org.solmerio.lib.commons.region;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A region of character offsets within a text. Start and end are inclusive. */
public class OffsetBasedRegion extends SimpleRegion {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public OffsetBasedRegion(@JsonProperty(START_PROPERTY) int start, @JsonProperty(END_PROPERTY) int end) {
		super(start, end);
	}
}
