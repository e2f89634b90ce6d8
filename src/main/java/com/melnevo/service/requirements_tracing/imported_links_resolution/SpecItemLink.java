/*
 * Describes one outgoing link of a spec item for JSON and TypeScript export: the linked id, its
 * role name, whether the target was found in the index, and its type and subject when it was.
 */
package com.melnevo.service.requirements_tracing.imported_links_resolution;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.requirements_tracing.model.MelnevoIssueTypeInfo;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class SpecItemLink {

	@JsonProperty("linkedItemId")
	private final MelnevoIssue.MelnevoIssueId linkedItemId;

	@JsonProperty("roleName")
	private final String roleName;

	/**
	 * False means the target was not found in the index, and in that case the resolver leaves
	 * typeInfo and linkedItemSubject null.
	 */
	@JsonProperty("isImported")
	private final boolean isImported;

	@JsonProperty("typeInfo")
	private final @Nullable MelnevoIssueTypeInfo typeInfo;

	@JsonProperty("linkedItemSubject")
	private final @Nullable String linkedItemSubject;

	public SpecItemLink(MelnevoIssue.MelnevoIssueId linkedItemId, String roleName, boolean isImported,
			@Nullable MelnevoIssueTypeInfo typeInfo, @Nullable String linkedItemSubject) {
		this.linkedItemId = linkedItemId;
		this.roleName = roleName;
		this.isImported = isImported;
		this.typeInfo = typeInfo;
		this.linkedItemSubject = linkedItemSubject;
	}

	/** The role of this link information */
	public String getRoleName() {
		return roleName;
	}
}
