package com.melnevo.index.notifications.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/** The findings notification rules of a user: the projects for which the user is notified when new findings are found. */
@IndexValueClass(containedInBackup = true)
public class FindingsNotificationRules implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The IDs of the projects the user is notified about. */
	@JsonProperty("projects")
	private final ArrayList<String> projects;

	/** Constructor. */
	@JsonCreator
	public FindingsNotificationRules(@JsonProperty("projects") List<String> projects) {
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
