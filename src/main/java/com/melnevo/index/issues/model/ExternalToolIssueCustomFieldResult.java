package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The custom fields fetched from an external tool, or the error that prevented fetching them. */
@ExportToTypeScript
public class ExternalToolIssueCustomFieldResult extends ExternalToolIssueFieldResultBase {

	/** The custom fields, empty on error. */
	@JsonProperty("customFields")
	private final List<ExternalToolIssueCustomField> customFields;

	/** Constructor in case of an error. */
	public ExternalToolIssueCustomFieldResult(String errorMessage) {
		this(errorMessage, Collections.emptyList());
	}

	/** Constructor for successful retrieval. */
	public ExternalToolIssueCustomFieldResult(List<ExternalToolIssueCustomField> customFields) {
		this("", customFields);
	}

	@JsonCreator
	public ExternalToolIssueCustomFieldResult(@JsonProperty("errorMessage") String errorMessage,
			@JsonProperty("customFields") List<ExternalToolIssueCustomField> customFields) {
		super(errorMessage);
		this.customFields = customFields;
	}

	/** @see #customFields */
	public List<ExternalToolIssueCustomField> getCustomFields() {
		return customFields;
	}
}
