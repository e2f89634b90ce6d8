package com.melnevo.core.authenticate.github.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A repository a GitHub App installation has access to. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InstallationRepository {

	/** The name of the repository. */
	@JsonProperty("name")
	private String name;

	/** The owner of the repository. */
	@JsonProperty("owner")
	private Owner owner;

	/** The description of the repository (may be null). */
	@JsonProperty("description")
	private String description;

	/** Whether the repository is private. */
	@JsonProperty("private")
	private boolean privateRepository;

	/** The default branch. */
	@JsonProperty("default_branch")
	private String defaultBranch;

	/** Whether the issue tracker of the repository is enabled. */
	@JsonProperty("has_issues")
	private boolean hasIssues;

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the login of the owner. */
	public String getOwner() {
		if (owner == null) {
			return null;
		}
		return owner.login;
	}

	/** Returns the description (may be null). */
	public String getDescription() {
		return description;
	}

	/** Returns whether the repository is private. */
	public boolean isPrivateRepository() {
		return privateRepository;
	}

	/** Returns the default branch. */
	public String getDefaultBranch() {
		return defaultBranch;
	}

	/** Returns whether the issue tracker of the repository is enabled. */
	public boolean hasIssueTrackerEnabled() {
		return hasIssues;
	}

	/** The owner of a repository. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class Owner {

		@JsonProperty("login")
		private String login;
	}
}
