package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * The projects (visible to the current user) that use an analysis profile, and whether further
 * projects the user may not see use it.
 */
public class AnalysisProfileUsageInfoWithProjects {

	/** The name of the analysis profile. */
	@JsonProperty("profileName")
	private final String profileName;

	/** The projects using the profile that the user may see. */
	@JsonProperty("referencedProjects")
	private final List<ProjectInfo> referencedProjects;

	/** Whether projects the user may not see use the profile. */
	@JsonProperty("projectsMissingBecauseOfPermissions")
	private boolean projectsMissingBecauseOfPermissions;

	/** Constructor. */
	public AnalysisProfileUsageInfoWithProjects(String profileName, List<ProjectInfo> referencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		this.profileName = profileName;
		this.referencedProjects = referencedProjects;
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}

	/** Returns the (modifiable) list of {@link #referencedProjects}. */
	public List<ProjectInfo> getReferencedProjects() {
		return referencedProjects;
	}

	/** Returns {@link #projectsMissingBecauseOfPermissions}. */
	public boolean areProjectsMissingBecauseOfPermissions() {
		return projectsMissingBecauseOfPermissions;
	}

	/** Sets {@link #projectsMissingBecauseOfPermissions}. */
	public void setProjectsMissingBecauseOfPermissions(boolean projectsMissingBecauseOfPermissions) {
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}
}
