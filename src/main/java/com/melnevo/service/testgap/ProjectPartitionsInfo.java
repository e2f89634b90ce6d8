package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/*
 * An object composed of a project id and it's test partitions.
 * Used by GlobalTgaPartitionsService.
 */
@ExportToTypeScript
public class ProjectPartitionsInfo {

	/**
	 * Serialized under "project" rather than the field name.
	 */
	@JsonProperty("project")
	public final PublicProjectId projectId;

	@JsonProperty("partitions")
	public final List<String> partitions;

	/**
	 * Both references are stored as passed; the list is not copied.
	 */
	public ProjectPartitionsInfo(
			PublicProjectId projectId,
			List<String> partitions) {
		this.projectId = projectId;
		this.partitions = partitions;
	}
}
