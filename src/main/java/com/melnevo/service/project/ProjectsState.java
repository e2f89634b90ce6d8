package com.melnevo.service.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Container for the analysis states of all relevant projects.
 */
@ExportToTypeScript
public class ProjectsState {

	/**
	 * JSON name of {@link #projects}.
	 */
	private static final String PROJECTS_PROPERTY = "projects";

	/**
	 * JSON name of {@link #initialProjects}.
	 */
	private static final String INITIAL_PROJECTS_PROPERTY = "initialProjects";

	/**
	 * JSON name of {@link #projectStates}.
	 */
	private static final String PROJECT_STATES_PROPERTY = "projectStates";

	/**
	 * List of projects which are already in the main analysis phase.
	 */
	@JsonProperty(PROJECTS_PROPERTY)
	private final List<PublicProjectId> projects;

	/**
	 * List of projects which are still in the initial analysis phase.
	 */
	@JsonProperty(INITIAL_PROJECTS_PROPERTY)
	private final List<PublicProjectId> initialProjects;

	/**
	 * Mapping of projects to their current state.
	 */
	@JsonProperty(PROJECT_STATES_PROPERTY)
	private final UnmodifiableMap<PublicProjectId, EAnalysisState> projectStates;

	/**
	 * Only the state map is read from JSON. Both project lists are always recomputed from it, and
	 * any serialized list values are ignored.
	 */
	@JsonCreator
	public ProjectsState(@JsonProperty(PROJECT_STATES_PROPERTY) Map<PublicProjectId, EAnalysisState> projectStates) {
		this.projectStates = CollectionUtils.asUnmodifiable(projectStates);
		projects = new ArrayList<>();
		initialProjects = new ArrayList<>();
		// Each key lands in exactly one list: INITIAL_ANALYSIS goes to initialProjects, and every
		// other state, null included, goes to projects. For example, {a: INITIAL_ANALYSIS, b: any
		// other state} gives initialProjects [a] and projects [b].
		for (PublicProjectId project : projectStates.keySet()) {
			if (projectStates.get(project) == EAnalysisState.INITIAL_ANALYSIS) {
				initialProjects.add(project);
			} else {
				projects.add(project);
			}
		}
	}

	/** List of projects which are already in the main analysis phase. */
	public UnmodifiableList<PublicProjectId> getProjects() {
		// Returns an unmodifiable wrapper, so callers cannot change the list built in the
		// constructor.
		return CollectionUtils.asUnmodifiable(projects);
	}

	/** List of projects which are still in the initial analysis phase. */
	public UnmodifiableList<PublicProjectId> getInitialProjects() {
		return CollectionUtils.asUnmodifiable(initialProjects);
	}

	/** Mapping of projects to their current state. */
	public UnmodifiableMap<PublicProjectId, EAnalysisState> getProjectStates() {
		return projectStates;
	}

}
