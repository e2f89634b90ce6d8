package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A project configuration in the format before project aliases: the project is identified by a
 * single <code>id</code> and shown under its <code>alias</code>. Used by the legacy API.
 */
public class V89ProjectConfigurationUnmigrated extends V89JsonObjectBase {

	/** The ID of the project. */
	@JsonProperty("id")
	public String id;

	/** The alias (display name) of the project. */
	@JsonProperty("alias")
	public String alias;

	/** Constructor for JSON deserialization. */
	public V89ProjectConfigurationUnmigrated() {
		// filled by Jackson
	}

	/** Converts a configuration of the current format back to the format before aliases. */
	public V89ProjectConfigurationUnmigrated(V89ProjectConfigurationMigrated migrated) {
		copyOtherProperties(migrated);
		this.id = migrated.getPrimaryPublicId();
		this.alias = migrated.name;
	}
}
