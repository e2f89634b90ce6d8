package org.solmerio.engine.service.admin;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;
import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoUnmigrated;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * The API endpoints under <code>/api/projects</code>: list, read, create, edit and delete projects.
 * The legacy variants carry no HTTP annotations; they are called by the legacy services.
 */
public interface ProjectServiceApi {

	/** Returns all projects visible to the current user. */
	@GET
	@RequiresNoPermission(description = "Only projects visible to the user are returned.")
	@Operation(summary = "Get projects", description = "Returns all projects the current user may view.", tags = "Project")
	List<ProjectInfo> getAllProjects(
			@Parameter(description = "Whether to include projects that are being deleted.") @QueryParam("include-deleting") boolean includeDeleting,
			@Parameter(description = "Whether to include projects that are being re-analyzed.") @QueryParam("include-reanalyzing") boolean includeReanalyzing)
			throws StorageException;

	/** Legacy variant of {@link #getAllProjects(boolean, boolean)} returning unmigrated project infos. */
	List<V89ProjectInfoUnmigrated> getAllProjectsLegacy(boolean includeDeleting, boolean includeReanalyzing)
			throws StorageException;

	/** Returns the primary public IDs of all visible projects as an array. */
	String[] getAllProjectAliasesOrIds(boolean includeDeleting, boolean includeReanalyzing) throws StorageException;

	/** Returns the primary public IDs of all visible projects. */
	List<String> getAllProjectIds(boolean includeDeleting, boolean includeReanalyzing) throws StorageException;

	/** Returns the project with the given ID or <code>null</code>. */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get project", description = "Returns the project with the given ID.", tags = "Project")
	ProjectInfo getProject(@PathParam("project") IProjectId projectId) throws StorageException;

	/** Legacy variant of {@link #getProject(IProjectId)} returning an unmigrated project info. */
	V89ProjectInfoUnmigrated getProjectLegacy(PublicProjectId projectId) throws StorageException;

	/** Deletes the given project. */
	@DELETE
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.DELETE)
	@Operation(summary = "Delete project", description = "Schedules the deletion of the project with the given ID.", tags = "Project")
	void deleteProject(@PathParam("project") PublicProjectId projectId,
			@Parameter(description = "Delete the project even if it is already being deleted or re-analyzed.") @QueryParam("force-delete") boolean forceDelete,
			@Parameter(description = "Delete all role assignments of the project.") @QueryParam("delete-all-assignments") boolean deleteAllAssignments,
			@Parameter(description = "Delete all dashboards that only refer to the project.") @QueryParam("delete-all-dashboards") boolean deleteAllDashboards)
			throws StorageException;

	/** Updates the project info (name, public IDs) of the given project. */
	@PUT
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.EDIT)
	@Operation(summary = "Edit project", description = "Updates the name and the public IDs of the project.", tags = "Project")
	ProjectUpdateResult editProject(@PathParam("project") InternalProjectId projectId,
			@RequestBody ProjectInfo newProjectInfo) throws StorageException;

	/** Legacy variant of {@link #editProject(InternalProjectId, ProjectInfo)}. */
	ProjectUpdateResult editProjectLegacy(PublicProjectId projectId, V89ProjectInfoUnmigrated newProjectInfo)
			throws StorageException;

	/** Creates a project from the given configuration. */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_PROJECTS)
	@Operation(summary = "Create project", description = "Creates a project from the given project configuration.", tags = "Project")
	Response createProject(@RequestBody ProjectConfiguration projectConfiguration,
			@Parameter(description = "Project to copy all data (external uploads, finding exclusions, etc.) from.") @QueryParam("copy-data-from-project") PublicProjectId projectToCopyDataFrom,
			@Parameter(description = "Whether to skip validation of the project.") @QueryParam("skip-project-validation") boolean skipProjectValidation)
			throws StorageException;

	/** Legacy variant of {@link #createProject(ProjectConfiguration, PublicProjectId, boolean)}. */
	Response createProjectLegacy(V89ProjectConfigurationUnmigrated projectConfiguration,
			PublicProjectId projectToCopyDataFrom, boolean skipProjectValidation) throws StorageException;

	/** Registers that the current user viewed the project of the path. */
	@POST
	@Path("{project}/viewed")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Register project view", description = "Registers that the current user viewed the project.", tags = "Project")
	void registerProjectViewedByUser() throws StorageException;

	/** Result of a project update or creation. */
	class ProjectUpdateResult {

		/** Message describing the result. */
		@JsonProperty("message")
		private final String message;

		/** Whether a re-analysis was triggered. */
		@JsonProperty("reanalysisTriggered")
		private final boolean reanalysisTriggered;

		/** Constructor. */
		@JsonCreator
		public ProjectUpdateResult(@JsonProperty("message") String message,
				@JsonProperty("reanalysisTriggered") boolean reanalysisTriggered) {
			this.message = message;
			this.reanalysisTriggered = reanalysisTriggered;
		}

		/** Returns the message. */
		public String getMessage() {
			return message;
		}

		/** Returns whether a re-analysis was triggered. */
		public boolean isReanalysisTriggered() {
			return reanalysisTriggered;
		}
	}
}
