package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A project info in the format before project aliases: the project is identified by a single
 * <code>id</code> and shown under its <code>alias</code>. Used by the legacy API.
 */
public class V89ProjectInfoUnmigrated extends V89JsonObjectBase {

	/** The ID of the project. */
	@JsonProperty("id")
	public String id;

	/** The alias (display name) of the project. */
	@JsonProperty("alias")
	public String alias;

	/** Constructor for JSON deserialization. */
	public V89ProjectInfoUnmigrated() {
		// filled by Jackson
	}

	/** Converts a project info of the current format back to the format before aliases. */
	public V89ProjectInfoUnmigrated(V89ProjectInfoMigrated migrated) {
		copyOtherProperties(migrated);
		this.id = migrated.getPrimaryPublicId();
		this.alias = migrated.name;
	}
}
