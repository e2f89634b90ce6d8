package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The definition of a custom field of the issues of an external tool: its ID and its display name. */
@ExportToTypeScript
public class ExternalToolIssueCustomField implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID of the field in the tool. */
	@JsonProperty("id")
	private final String id;

	/** The display name of the field. */
	@JsonProperty("name")
	private final String name;

	@JsonCreator
	public ExternalToolIssueCustomField(@JsonProperty("id") String id, @JsonProperty("name") String name) {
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
