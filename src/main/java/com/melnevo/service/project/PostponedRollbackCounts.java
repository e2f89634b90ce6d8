/*
 * Wraps a map from project id to a count of postponed rollbacks so that Jackson serializes it
 * under one JSON property and the type is exported for TypeScript.
 */
package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Count of postponed rollbacks per project.
 */
@ExportToTypeScript
public class PostponedRollbackCounts {

	/**
	 * Shared by the field and the creator parameter, so serialization and deserialization use the
	 * same property name.
	 */
	static private final String COUNTS_PROPERTY = "counts";

	@JsonProperty(COUNTS_PROPERTY)
	private final Map<PublicProjectId, Integer> counts;

	@JsonCreator
	public PostponedRollbackCounts(@JsonProperty(COUNTS_PROPERTY) Map<PublicProjectId, Integer> counts) {
		// The map reference is stored as given, and an absent counts property leaves the field
		// null.
		this.counts = counts;
	}
}
