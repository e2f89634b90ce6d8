package com.melnevo.service.dashboard.widgets;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Tuple to wrap author data with associated commits.
 */
@ExportToTypeScript
public class AuthorCommits {

	/**
	 * The username; null if no username exists for the author (e.g. they never
	 * logged into Melnevo).
	 */
	@JsonProperty("username") private final @Nullable String username;
	/**
	 * The full name of the author; may be empty if not specified in their user
	 * profile in Melnevo.
	 */
	@JsonProperty("fullName") private final String fullName;
	/**
	 * Commit information related to the author; may be empty if no commits have
	 * been made.
	 */
	@JsonProperty("commits") private final List<UserResolvedRepositoryLogEntry> commits;

	/**
	 * Stores the given list reference itself, so changes the caller makes to it afterwards also
	 * appear in the serialized commits.
	 */
	public AuthorCommits(String username,
						 String fullName,
						 List<UserResolvedRepositoryLogEntry> commits) {
		this.username = username;
		this.fullName = fullName;
		this.commits = commits;
	}

	public List<UserResolvedRepositoryLogEntry> getCommits() {
		return commits;
	}

	/**
	 * Returns null for authors without a username, as the field allows.
	 */
	public String getUsername() {
		return username;
	}

	public String getFullName() {
		return fullName;
	}

}
