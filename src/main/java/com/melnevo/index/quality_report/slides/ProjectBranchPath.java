/*
 * Holds an immutable value that names a project, a branch and a path, with value equality over all
 * three fields, so that it works as a key in hashed collections.
 */
package com.melnevo.index.quality_report.slides;

import java.io.Serializable;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A project, a branch in it (null for the default branch) and a path (empty for the whole project). */
@ExportToTypeScript
public class ProjectBranchPath implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("projectId")
	private final PublicProjectId projectId;

	@JsonProperty("branch")
	private final String branch;

	@JsonProperty("path")
	private final String path;

	/** Constructor. */
	@JsonCreator
	public ProjectBranchPath(@JsonProperty("projectId") PublicProjectId projectId,
			@JsonProperty("branch") String branch, @JsonProperty("path") String path) {
		this.projectId = projectId;
		this.branch = branch;
		this.path = path;
	}

	/** Returns {@link #projectId}. */
	public PublicProjectId getProjectId() {
		return projectId;
	}

	/** Returns {@link #branch}. */
	public String getBranch() {
		return branch;
	}

	/** Returns {@link #path}. */
	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object other) {
		// The pattern-matching instanceof returns false for null and for every other type. Each
		// field is compared with Objects.equals, so two null branches count as equal.
		if (!(other instanceof ProjectBranchPath that)) {
			return false;
		}
		return Objects.equals(projectId, that.projectId) && Objects.equals(branch, that.branch)
				&& Objects.equals(path, that.path);
	}

	@Override
	public int hashCode() {
		// The hash is built from the same three fields that equals compares, so equal instances
		// always get the same hash.
		return Objects.hash(projectId, branch, path);
	}
}
