/*
 * Adds the project name to a contributor's result. The trigger creates one per project and
 * contributor and stores it under that project in the comparison's per-project map.
 */
package com.melnevo.index.admin.instance_comparison.comparison;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** The comparison result of one contributor of one project. */
public class ProjectComparisonResult extends InstanceComparisonResultBase {

	private static final long serialVersionUID = 1L;

	/** The project. */
	@JsonProperty("project")
	private final String project;

	/** Constructor. */
	@JsonCreator
	public ProjectComparisonResult(@JsonProperty("project") String project,
			@JsonProperty("contributor") String contributor,
			@JsonProperty("differences") List<Difference> differences) {
		// The base constructor copies the differences into its own list.
		super(contributor, differences);
		this.project = project;
	}

	/** Returns the project. */
	public String getProject() {
		return project;
	}
}
