package com.melnevo.index.migration.v88_project_alias;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base class of the objects that convert between the project formats before and after the
 * introduction of project aliases (public IDs). Only the identifying properties differ between the
 * two formats; all other JSON properties are carried over unchanged.
 */
abstract class V89JsonObjectBase {

	/** All JSON properties that are not converted. */
	private final Map<String, Object> otherProperties = new LinkedHashMap<>();

	/** Returns the JSON properties that are not converted. */
	@JsonAnyGetter
	protected Map<String, Object> getOtherProperties() {
		return otherProperties;
	}

	/** Stores a JSON property that is not converted. */
	@JsonAnySetter
	protected void setOtherProperty(String name, Object value) {
		otherProperties.put(name, value);
	}

	/** Copies the unconverted properties of the other object. */
	protected void copyOtherProperties(V89JsonObjectBase other) {
		otherProperties.putAll(other.otherProperties);
	}
}
