package org.solmerio.lib.commons.region;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A region of positions, e.g. of units or offsets. Start and end are inclusive. */
public class Region extends SimpleRegion {

	private static final long serialVersionUID = 1L;

	/** Constructor. */
	@JsonCreator
	public Region(@JsonProperty(START_PROPERTY) int start, @JsonProperty(END_PROPERTY) int end) {
		super(start, end);
	}
}
