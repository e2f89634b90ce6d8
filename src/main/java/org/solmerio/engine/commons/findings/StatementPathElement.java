package org.solmerio.engine.commons.findings;

import java.io.Serializable;

import org.solmerio.engine.commons.findings.location.ElementLocation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/** One statement on the path of a finding, e.g. a step from the source to the sink of a tainted value. */
public class StatementPathElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The location of the statement. */
	@JsonProperty("location")
	private final ElementLocation location;

	/** Describes what happens at the statement. */
	@JsonProperty("description")
	private final String description;

	/** Constructor. */
	@JsonCreator
	public StatementPathElement(@JsonProperty("location") ElementLocation location,
			@JsonProperty("description") String description) {
		this.location = location;
		this.description = description;
	}

	/** Returns the location of the statement. */
	public ElementLocation getLocation() {
		return location;
	}

	/** Returns what happens at the statement. */
	public String getDescription() {
		return description;
	}
}
