package com.melnevo.index.configuration.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collection;

import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.shared.ProjectInfo;

/**
 * An analysis profile with the projects (visible to the current user) that use it, and whether
 * further projects the user may not see use it.
 */
public class AnalysisProfileWithProjects {

	/** The analysis profile. */
	@JsonProperty("profile")
	private final AnalysisProfile profile;

	/** The projects using the profile that the user may see. */
	@JsonProperty("referencedProjects")
	private final Collection<ProjectInfo> referencedProjects;

	/** Whether projects the user may not see use the profile. */
	@JsonProperty("projectsMissingBecauseOfPermissions")
	private final boolean projectsMissingBecauseOfPermissions;

	/** Constructor. */
	public AnalysisProfileWithProjects(AnalysisProfile profile, Collection<ProjectInfo> referencedProjects,
			boolean projectsMissingBecauseOfPermissions) {
		this.profile = profile;
		this.referencedProjects = referencedProjects;
		this.projectsMissingBecauseOfPermissions = projectsMissingBecauseOfPermissions;
	}
}
