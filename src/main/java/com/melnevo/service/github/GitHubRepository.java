/*
 * Response model for one GitHub repository. from() copies owner, name, visibility and description
 * from an installation repository, and the caller sets the analyzed flag afterwards. Jackson
 * serializes the five fields under their annotated names, and the class is exported to TypeScript.
 */
package com.melnevo.service.github;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.authenticate.github.dto.InstallationRepository;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

@ExportToTypeScript
public class GitHubRepository {

	@JsonProperty("owner")
	private String owner;

	@JsonProperty("name")
	private String name;

	@JsonProperty("isPrivate")
	private boolean isPrivate;

	@JsonProperty("description")
	private @Nullable String description;

	/**
	 * Stays false after from() until getGithubRepositories sets it.
	 */
	@JsonProperty("isAnalyzed")
	private boolean isAnalyzed;

	public static GitHubRepository from(InstallationRepository repo) {
		GitHubRepository gitHubRepository = new GitHubRepository();
		gitHubRepository.isPrivate = repo.isPrivateRepository();
		gitHubRepository.name = repo.getName();
		gitHubRepository.owner = repo.getOwner();
		gitHubRepository.description = repo.getDescription();
		return gitHubRepository;
	}

	public GitHubRepositoryIdentifier getGitHubRepositoryIdentifier() {
		// Builds a new identifier on each call; identifiers compare equal by owner and name.
		return new GitHubRepositoryIdentifier(owner, name);
	}

	public boolean getAnalyzed() {
		return isAnalyzed;
	}

	public void setAnalyzed(boolean analyzed) {
		isAnalyzed = analyzed;
	}
}
