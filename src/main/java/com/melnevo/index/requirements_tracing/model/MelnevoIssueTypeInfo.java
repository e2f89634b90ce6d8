package com.melnevo.index.requirements_tracing.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The type of a specification item as given by its requirements management tool (e.g. "Requirement"), with the
 * abbreviation used in labels (e.g. "REQ").
 */
@ExportToTypeScript
public class MelnevoIssueTypeInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The name of the type. */
	@JsonProperty("type")
	private final String type;

	/** The abbreviation of the type. */
	@JsonProperty("typeAbbreviation")
	private final String typeAbbreviation;

	@JsonCreator
	public MelnevoIssueTypeInfo(@JsonProperty("type") String type,
			@JsonProperty("typeAbbreviation") String typeAbbreviation) {
		this.type = type;
		this.typeAbbreviation = typeAbbreviation;
	}

	/** Returns the name of the type. */
	public String getType() {
		return type;
	}

	/** Returns the abbreviation of the type. */
	public String getTypeAbbreviation() {
		return typeAbbreviation;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MelnevoIssueTypeInfo that = (MelnevoIssueTypeInfo) o;
		return Objects.equals(type, that.type) && Objects.equals(typeAbbreviation, that.typeAbbreviation);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, typeAbbreviation);
	}
}
