/*
 * Request and response body carrying the two GitHub connector switches, one for finding voting and
 * one for detailed line comments. Jackson fills it through the no-argument constructor and the
 * annotated fields, so a field missing from the body stays false.
 */
package com.melnevo.service.github;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class GitHubRepositorySettingsDescription {

	@JsonProperty("votingEnabled")
	private boolean votingEnabled;

	@JsonProperty("commentsEnabled")
	private boolean commentsEnabled;

	@JsonCreator
	public GitHubRepositorySettingsDescription() {
		// Needed to allow de-serialization for REST API
	}

	/**
	 * Used by the settings GET endpoint to return values read from the connector options.
	 */
	@VisibleForTesting
	public GitHubRepositorySettingsDescription(boolean votingEnabled, boolean commentsEnabled) {
		this.votingEnabled = votingEnabled;
		this.commentsEnabled = commentsEnabled;
	}

	public boolean isVotingEnabled() {
		return votingEnabled;
	}

	public boolean isCommentsEnabled() {
		return commentsEnabled;
	}
}
