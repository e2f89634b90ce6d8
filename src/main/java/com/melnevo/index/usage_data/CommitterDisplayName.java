package com.melnevo.index.usage_data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Name and e-mail of a committer, as shown in the list of committers that count towards the license. */
@ExportToTypeScript
public record CommitterDisplayName(@JsonProperty("name") String name, @JsonProperty("email") String email) {

	/** Constructor. */
	@JsonCreator
	public CommitterDisplayName {
		// Canonical constructor, annotated for Jackson.
	}
}
