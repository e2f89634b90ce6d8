package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A work item type defined in a Polarion project (e.g. "requirement"). */
@ExportToTypeScript
public class PolarionWorkItemType implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID of the type. */
	@JsonProperty("id")
	private final String id;

	/** The display name of the type. */
	@JsonProperty("name")
	private final String name;

	@JsonCreator
	public PolarionWorkItemType(@JsonProperty("id") String id, @JsonProperty("name") String name) {
		this.id = id;
		this.name = name;
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	/** @see #name */
	public String getName() {
		return name;
	}
}
