package com.melnevo.service.system.parse_log;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Contains summarized information about the parse log for a single project. */
@ExportToTypeScript
public class ParseLogOverviewEntry {

	/** The name of the project. */
	@JsonProperty("projectName")
	private final String projectName;

	/** The ID of the project. */
	@JsonProperty("projectId")
	private final PublicProjectId projectId;

	/** The number of entries in the parse log. */
	@JsonProperty("numberOfEntries")
	private final int numberOfEntries;

	/** Creates a parse log overview entry for given project. */
	public ParseLogOverviewEntry(String projectName, PublicProjectId projectId, int numberOfEntries) {
		// Jackson serializes these fields through @JsonProperty, and there are no getters, so the
		// JSON names come from the annotations rather than from the field names.
		this.projectName = projectName;
		this.projectId = projectId;
		this.numberOfEntries = numberOfEntries;
	}

}
