package org.solmerio.engine.index.configuration.model.jira_connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Configuration of the updates the Jira tracker connector pushes into Jira issues once their commits were analysed.
 * It is given as JSON, e.g. <code>{"findingsBadgeField": "customfield_10100"}</code>; the default configuration is
 * empty and pushes nothing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraIssueUpdateConfiguration implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1L;

	/**
	 * The ID of the Jira field (e.g. "customfield_10100") that takes the data of the finding badge of an issue (its
	 * added findings, findings in changed code and removed findings); empty for none.
	 */
	@JsonProperty("findingsBadgeField")
	private String findingsBadgeField = "";

	/** @see #findingsBadgeField */
	public String getFindingsBadgeField() {
		return findingsBadgeField;
	}

	/** Returns whether any data is pushed into the issues. */
	public boolean isEnabled() {
		return !StringUtils.isEmpty(findingsBadgeField);
	}
}
