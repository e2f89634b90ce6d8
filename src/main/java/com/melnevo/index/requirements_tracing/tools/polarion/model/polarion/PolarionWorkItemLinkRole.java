package com.melnevo.index.requirements_tracing.tools.polarion.model.polarion;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A link role defined in a Polarion project: its ID and the names of its two directions (e.g. "has parent" and "is
 * parent of").
 */
@ExportToTypeScript
public class PolarionWorkItemLinkRole implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The ID of the role. */
	@JsonProperty("id")
	private final String id;

	/** The name of the role. */
	@JsonProperty("name")
	private final String name;

	/** The name of the opposite direction of the role. */
	@JsonProperty("oppositeName")
	private final String oppositeName;

	@JsonCreator
	public PolarionWorkItemLinkRole(@JsonProperty("id") String id, @JsonProperty("name") String name,
			@JsonProperty("oppositeName") String oppositeName) {
		this.id = id;
		this.name = name;
		this.oppositeName = oppositeName;
	}

	/** @see #id */
	public String getId() {
		return id;
	}

	/** @see #name */
	public String getName() {
		return name;
	}

	/** @see #oppositeName */
	public String getOppositeName() {
		return oppositeName;
	}
}
