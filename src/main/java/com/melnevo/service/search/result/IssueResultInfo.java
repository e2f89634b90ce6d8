package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** Additional info for search results that includes information about the issue. */
@ExportToTypeScript
public class IssueResultInfo implements IResultInfo {

	/**
	 * The property name is shared by the field annotation and the creator parameter, so the JSON
	 * key for the whole issue stays the same both ways.
	 */
	private static final String ISSUE_PROPERTY = "issue";

	/**
	 * The issue.
	 */
	@JsonProperty(ISSUE_PROPERTY)
	private final MelnevoIssue issue;

	/**
	 * Constructor.
	 */
	@JsonCreator
	public IssueResultInfo(@JsonProperty(ISSUE_PROPERTY) MelnevoIssue issue) {
		this.issue = issue;
	}

	/**
	 * Returns the issue.
	 */
	public MelnevoIssue getIssue() {
		return issue;
	}
}
