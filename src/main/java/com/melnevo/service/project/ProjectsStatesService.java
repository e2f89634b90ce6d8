/*
 * REST endpoints under api/project-analysis-states that return, for the caller's visible projects,
 * their analysis states, their connector states under "connectors", and their postponed rollback
 * counts under "postponed-rollbacks". Each method only fetches the visible projects from the
 * caller's permissions and delegates to PerspectiveContextUtils. That visibility filter is what
 * the RequiresNoPermission description on each method relies on.
 */
package com.melnevo.service.project;

import com.melnevo.service.dashboard.PerspectiveContextUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/** Service container for all projects states. */
@Path(value = ProjectsStatesService.END_POINT)
public class ProjectsStatesService extends ApiBase {

	/**
	 * End point of this service.
	 */
	public static final String END_POINT = "api/project-analysis-states";

	/**
	 * Shared by all three endpoints as the text explaining why no permission is declared.
	 */
	private static final String PERMISSION_DESCRIPTION = "This service returns project states only for "
			+ "projects that the user has at least view permissions for.";

	/**
	 * Returns the analysis states of all visible projects.
	 */
	@GET
	@Operation(summary = "Gets analysis states of all Melnevo projects",
			description = "Provides the most up-to-date information about completed and currently-analyzed projects.",
			tags = "Project")
	@RequiresNoPermission(description = PERMISSION_DESCRIPTION)
	public ProjectsState getProjectsStates() throws StorageException {
		// Uses the no-argument getVisibleProjects, while the other two endpoints pass explicit
		// flags, so the project sets they cover can differ.
		return PerspectiveContextUtils.getProjectsState(serviceInfo, getPermissions().getVisibleProjects());
	}

	/**
	 * Returns the connector states of all visible projects.
	 */
	@GET
	@Path(value = "connectors")
	@Operation(summary = "Gets connector states of all Melnevo projects",
			description = "Provides information about project connector states.", tags = "Project")
	@RequiresNoPermission(description = PERMISSION_DESCRIPTION)
	public ProjectsConnectorState getProjectsConnectorStates() throws StorageException {
		// Visible projects requested with flags false and true, unlike the other endpoints.
		return PerspectiveContextUtils.getProjectsConnectorState(serviceInfo,
				getPermissions().getVisibleProjects(false, true));
	}

	/**
	 * Returns the number of postponed rollbacks per each project
	 */
	@GET
	@Path(value = "postponed-rollbacks")
	@Operation(summary = "Gets postponed rollback counts of all Melnevo projects",
			description = "Provides information about project postponed rollbacks counts.",
			tags = "Project")
	@RequiresNoPermission(description = PERMISSION_DESCRIPTION)
	public PostponedRollbackCounts getPostponedRollbackCounts() throws StorageException {
		// Visible projects requested with both flags true, the same as in
		// ProjectsConnectorsService.
		return PerspectiveContextUtils.getPostponedRollbackCounts(serviceInfo,
				getPermissions().getVisibleProjects(true, true));
	}

}
