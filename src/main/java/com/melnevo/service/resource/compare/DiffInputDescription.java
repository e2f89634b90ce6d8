package com.melnevo.service.resource.compare;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Describes two background content inputs for a diff, e.g. in the IDE integration.
 */
@ExportToTypeScript
public class DiffInputDescription {

	/**
	 * The description of the left diff element.
	 */
	@JsonProperty("left")
	private final DiffInputLocation left;

	/**
	 * The description of the right diff element.
	 */
	@JsonProperty("right")
	private final DiffInputLocation right;

	/**
	 * Creates a new element location description for a diff element.
	 */
	public DiffInputDescription(DiffInputLocation left, DiffInputLocation right) {
		// Both sides are stored without null checks and serialized as "left" and "right".
		this.left = left;
		this.right = right;
	}

}
