package com.melnevo.index.issues.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Base class of the results of fetching field definitions from an external tool: an error message, which is empty
 * if the fetching succeeded.
 */
@ExportToTypeScript
public abstract class ExternalToolIssueFieldResultBase {

	/** The error message, empty on success. */
	@JsonProperty("errorMessage")
	private final String errorMessage;

	protected ExternalToolIssueFieldResultBase(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/** Returns the error message, empty on success. */
	public String getErrorMessage() {
		return errorMessage;
	}
}
