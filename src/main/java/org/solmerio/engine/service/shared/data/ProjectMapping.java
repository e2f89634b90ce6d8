package org.solmerio.engine.service.shared.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A mapping of local file paths to a project: the project and the path prefix
 * to put in front of the local paths to get uniform paths of the project.
 */
public class ProjectMapping implements Serializable {

	/** Version of serialized instances of this class. */
	private static final long serialVersionUID = 1;

	/** The ID of the project. */
	@JsonProperty("projectId")
	private final String projectId;

	/** The path prefix. */
	@JsonProperty("prefix")
	private final String prefix;

	/** Constructor. */
	@JsonCreator
	public ProjectMapping(@JsonProperty("projectId") String projectId, @JsonProperty("prefix") String prefix) {
		this.projectId = projectId;
		this.prefix = prefix;
	}

	/** @see #projectId */
	public String getProjectId() {
		return projectId;
	}

	/** @see #prefix */
	public String getPrefix() {
		return prefix;
	}
}
