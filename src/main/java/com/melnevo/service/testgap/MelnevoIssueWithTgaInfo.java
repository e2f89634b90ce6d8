/*
 * Wraps an issue, built through the MelnevoIssue constructor, together with its TgaSummary.
 * Jackson serializes the summary under the key "tgaSummary", and the type is exported to
 * TypeScript.
 */
package com.melnevo.service.testgap;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Augments a {@link MelnevoIssue} instance with tga data.
 */
@ExportToTypeScript
public class MelnevoIssueWithTgaInfo extends MelnevoIssue {

	@JsonProperty("tgaSummary")
	private final TgaSummary tgaSummary;

	public MelnevoIssueWithTgaInfo(MelnevoIssue issue, TgaSummary tgaSummary) {
		super(issue);
		this.tgaSummary = tgaSummary;
	}

	public TgaSummary getTgaSummary() {
		return tgaSummary;
	}

}
