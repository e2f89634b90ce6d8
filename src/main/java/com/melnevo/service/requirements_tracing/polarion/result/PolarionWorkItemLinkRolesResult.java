/*
 * Holds the outcome of fetching Polarion work-item link roles for JSON transport: either an error
 * message with an empty role list, or an empty error message with the fetched roles. The Jackson
 * creator rebuilds either form from the "errorMessage" and "linkRoles" properties.
 */
package com.melnevo.service.requirements_tracing.polarion.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.model.ExternalToolIssueFieldResultBase;
import com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Contains information about the availability of the field {@link com.melnevo.index.requirements_tracing.tools.polarion.model.polarion.PolarionWorkItemLinkRole}
 * in Polarion.
 */
@ExportToTypeScript
public class PolarionWorkItemLinkRolesResult extends ExternalToolIssueFieldResultBase {

	@JsonProperty("linkRoles")
	private final List<PolarionWorkItemLinkRole> linkRoles;

	/** Constructor in case of an error. */
	public PolarionWorkItemLinkRolesResult(String errorMessage) {
		super(errorMessage);
		// An empty list rather than null lets callers iterate the roles even when only the error
		// is set.
		this.linkRoles = Collections.emptyList();
	}

	/** Constructor for successful retrieval. */
	public PolarionWorkItemLinkRolesResult(List<PolarionWorkItemLinkRole> linkRoles) {
		// The success form passes an empty error message to the base class.
		super("");
		this.linkRoles = linkRoles;
	}

	/** Constructor used for deserialization. */
	@JsonCreator
	public PolarionWorkItemLinkRolesResult(@JsonProperty("errorMessage") String errorMessage,
										   @JsonProperty("linkRoles") List<PolarionWorkItemLinkRole> linkRoles) {
		super(errorMessage);
		this.linkRoles = linkRoles;
	}

	public List<PolarionWorkItemLinkRole> getPolarionWorkItemLinkRoles() {
		return this.linkRoles;
	}
}
