package com.melnevo.index.issues.jira;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * A connection to a Jira server for which issues are cached globally (shared by the projects using the same server
 * and account), identified by a numeric ID.
 */
@ExportToTypeScript
public class JiraConnectionConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Replaces the password in {@link #anonymizePassword()}. */
	private static final String ANONYMIZED_PASSWORD = "********";

	/** The ID of the configuration. */
	@JsonProperty("id")
	private final int id;

	/** The URL of the Jira server. */
	@JsonProperty("serverUrl")
	private final String serverUrl;

	/** The user name used to access the server. */
	@JsonProperty("username")
	private final String username;

	/** The password used to access the server. */
	@JsonProperty("password")
	private String password;

	@JsonCreator
	public JiraConnectionConfiguration(@JsonProperty("id") int id, @JsonProperty("serverUrl") String serverUrl,
			@JsonProperty("username") String username, @JsonProperty("password") String password) {
		this.id = id;
		this.serverUrl = serverUrl;
		this.username = username;
		this.password = password;
	}

	/** @see #id */
	public int getId() {
		return id;
	}

	/** @see #serverUrl */
	public String getServerUrl() {
		return serverUrl;
	}

	/** @see #username */
	public String getUsername() {
		return username;
	}

	/** Replaces the password, so the configuration can be shown. */
	public void anonymizePassword() {
		password = ANONYMIZED_PASSWORD;
	}
}
