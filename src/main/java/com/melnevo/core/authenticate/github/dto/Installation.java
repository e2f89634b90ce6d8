package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An installation of a GitHub App on a user or organization account. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Installation {

	/** The ID of the installation. */
	@JsonProperty("id")
	private long id;

	/** The ID of the installed app. */
	@JsonProperty("app_id")
	private long appId;

	/** The type of the account ("User" or "Organization"). */
	@JsonProperty("target_type")
	private String targetType;

	/** The account the app is installed on. */
	@JsonProperty("account")
	private Account account;

	/** Returns the ID of the installation. */
	public long getId() {
		return id;
	}

	/** Returns the ID of the installed app. */
	public long getAppId() {
		return appId;
	}

	/** Returns the type of the account ("User" or "Organization"). */
	public String getTargetType() {
		return targetType;
	}

	/** Returns the login of the account the app is installed on. */
	public String getAccountName() {
		if (account == null) {
			return null;
		}
		return account.login;
	}

	/** A GitHub account. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Account {

		@JsonProperty("login")
		private String login;
	}
}
