/*
 * Holds the owner/name pair of a GitHub repository, filled from the owner and name query
 * parameters of a request bean or built directly. It supplies the owner/name text used in GitHub
 * API calls, value equality over both fields, and a project id derived from both parts.
 */
package com.melnevo.service.github;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.index.configuration.project.ProjectConfigurationUtils;
import org.solmerio.engine.index.shared.PublicProjectId;

public class GitHubRepositoryIdentifier {

	@QueryParam("owner")
	@Parameter(required = true)
	private String owner;

	@QueryParam("name")
	@Parameter(required = true)
	private String name;

	public GitHubRepositoryIdentifier() {
		// Required by the REST API
	}

	public GitHubRepositoryIdentifier(String owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	/**
	 * @param repositoryPath Repository in form owner/name
	 */
	public static Optional<GitHubRepositoryIdentifier> fromRepositoryPath(String repositoryPath) {
		// Only the first two segments are used, so "a/b/c" gives owner "a" and name "b"; text
		// without a slash gives an empty Optional.
		if (repositoryPath.indexOf("/") != -1) {
			String[] splitPath = repositoryPath.split("/");
			return Optional.of(new GitHubRepositoryIdentifier(splitPath[0], splitPath[1]));
		}
		return Optional.empty();
	}

	public String getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		GitHubRepositoryIdentifier that = (GitHubRepositoryIdentifier) o;
		return Objects.equals(owner, that.owner) && Objects.equals(name, that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(owner, name);
	}

	@Override
	public String toString() {
		// Gives the owner/name form passed to the GitHub request clients, e.g. "octo/app".
		return owner + "/" + name;
	}

	public PublicProjectId buildProjectId() {
		// Example: owner "my.org" and name "tool" give "GitHub-my.org-tool" before sanitizing.
		// Each match of the forbidden-characters pattern is then replaced by a hyphen.
		String nonSanitizedProjectId = "GitHub-" + getOwner() + "-" + getName();
		return new PublicProjectId(ProjectConfigurationUtils.PROJECT_ID_FORBIDDEN_CHARACTERS_REGEX.matcher(nonSanitizedProjectId).replaceAll(
				"-"));
	}
}
