package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * A project configuration in the current format (name and public IDs), read from or written to
 * JSON of the current project configuration.
 */
public class V89ProjectConfigurationMigrated extends V89JsonObjectBase {

	/** The name of the project. */
	@JsonProperty("name")
	String name;

	/** The public IDs of the project; the first one is the primary ID. */
	@JsonProperty("publicIds")
	List<String> publicIds = new ArrayList<>();

	/** Constructor for JSON deserialization. */
	public V89ProjectConfigurationMigrated() {
		// filled by Jackson
	}

	/**
	 * Converts a configuration of the format before aliases: the ID becomes the only public ID and
	 * the alias the name. Without an alias, a given name or else the ID is used as name.
	 */
	public V89ProjectConfigurationMigrated(V89ProjectConfigurationUnmigrated unmigrated) {
		copyOtherProperties(unmigrated);
		Object oldName = getOtherProperties().remove("name");
		if (!StringUtils.isEmpty(unmigrated.alias)) {
			this.name = unmigrated.alias;
		} else if (oldName != null) {
			this.name = oldName.toString();
		} else {
			this.name = unmigrated.id;
		}
		if (unmigrated.id != null) {
			this.publicIds.add(unmigrated.id);
		}
	}

	/** Returns the primary public ID or <code>null</code>. */
	String getPrimaryPublicId() {
		if (publicIds == null || publicIds.isEmpty()) {
			return null;
		}
		return publicIds.get(0);
	}
}
