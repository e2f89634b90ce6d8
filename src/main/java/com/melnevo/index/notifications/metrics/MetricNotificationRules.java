package com.melnevo.index.notifications.metrics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The metric notification rules of a user: the projects for which the user is notified when the global metric notification rules (see {@link com.melnevo.index.notifications.project.ProjectNotificationRules}) fire. */
@IndexValueClass(containedInBackup = true)
public class MetricNotificationRules implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The IDs of the projects the user is notified about. */
	@JsonProperty("projects")
	private final ArrayList<String> projects;

	/** Constructor. */
	@JsonCreator
	public MetricNotificationRules(@JsonProperty("projects") List<String> projects) {
		if (projects == null) {
			this.projects = new ArrayList<>();
		} else {
			this.projects = new ArrayList<>(projects);
		}
	}

	/** @see #projects */
	public List<String> getProjects() {
		return projects;
	}
}
