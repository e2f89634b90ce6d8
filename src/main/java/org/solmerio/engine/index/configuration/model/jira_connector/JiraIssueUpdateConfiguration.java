package org.solmerio.engine.index.configuration.model.jira_connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Configuration of the updates the Jira tracker connector pushes into Jira issues. It is given as
 * JSON; the default configuration is empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JiraIssueUpdateConfiguration implements Serializable {

	/** SVUID */
	private static final long serialVersionUID = 1L;
}
