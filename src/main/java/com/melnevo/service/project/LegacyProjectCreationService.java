/*
 * Serves the hidden legacy create-project endpoints. The GET returns a project's unmigrated
 * configuration. The PUT either only updates an existing configuration or creates or updates a
 * project. Both handlers fetch their services from the injected ResourceContext. The PUT checks
 * permissions itself because the required permission depends on whether the configuration's id
 * already resolves to a project. It reports the outcome as a ProjectUpdateResult body, and a
 * BadRequestException that carries a response becomes a 200 with a false flag.
 */
package com.melnevo.service.project;

import com.melnevo.index.migration.v88_project_alias.V89ProjectConfigurationUnmigrated;
import com.melnevo.service.admin.ProjectService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectServiceApi;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

@LegacyApi
@Hidden
@Path("create-project")
public class LegacyProjectCreationService extends ApiBase {

	@Context
	private ResourceContext resourceContext;


	/**
	 * Requires VIEW on the project. The skip-alias-resolution flag is passed through unchanged,
	 * and an absent query parameter binds as false.
	 */
	@GET
	@Path("{project}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public V89ProjectConfigurationUnmigrated getProjectConfiguration(
			@PathParam("project") PublicProjectId publicProjectId,
			@Parameter(description = "Allows to skip resolution of project alias in case project id is directly provided")
			@QueryParam("skip-alias-resolution") boolean skipAliasResolution) throws StorageException {
		// Looked up per call through ResourceContext so the container supplies the service
		// together with its own injected dependencies.
		ProjectConfigurationService projectConfigurationService = resourceContext.getResource(ProjectConfigurationService.class);
		return projectConfigurationService.getProjectConfiguration(publicProjectId, skipAliasResolution);
	}

	/**
	 * Creates or edits a project. The required permission depends on whether the project id of the provided
	 * configuration already exists.
	 */
	@PUT
	@RequiresNoPermission(description = "Have to check permissions manually because they depend on " +
			"whether this is a request for project create or edit.")
	public Response createOrEditProject(
			@RequestBody V89ProjectConfigurationUnmigrated projectConfiguration,
			@Parameter(description = "Parameter for controlling whether to perform a re-analyze of the project if required " +
					"(see also {@link #projectReAnalysisRequired(ProjectConfiguration)}) when changing " +
					"the project configuration. Certain connector parameter " +
					" changes require the project to be re-analyzed for consistency reasons. " +
					"This flag indicates that the user agreed for a re-analysis.")
			@QueryParam("reanalyze-if-required") boolean reanalyzeIfRequired,
			@Parameter(description = "Indicates whether to copy all data (ext. uploads, finding exclusions, etc.) "
					+ "from an existing project. The value is the project id.")
			@QueryParam("copy-data-from-project")
			PublicProjectId projectIdToCopyDataFrom,
			@Parameter(description = "Indicates whether to skip validation of the project. "
					+ "Can be used to force project creation despite validation errors.")
			@QueryParam("skip-project-validation")
			boolean skipProjectValidation,
			@Parameter(description = "Parameter for indicating that a PUT request should only update "
					+ "the project configuration as opposed to creating a project.")
			@QueryParam("only-config-update") boolean onlyConfigUpdate)
			throws BadRequestException, StorageException {
		// The global project index decides between create and edit, so the permission check runs
		// before any service is fetched or called.
		ProjectIndex globalProjectIndex = getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
		// The id is taken from the request body, not from the path. For example, a body with id
		// foo that no project resolves to requires CREATE_PROJECTS, while an existing project foo
		// requires EDIT on foo.
		PublicProjectId pid = new PublicProjectId(projectConfiguration.id);
		// An empty result from tryResolveProject means no project matches the id, which is treated
		// as a creation.
		boolean isCreateNewProject = globalProjectIndex.tryResolveProject(pid).isEmpty();
		if (isCreateNewProject) {
			getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_PROJECTS);
		} else {
			getPermissions().checkProjectPermission(pid, EProjectPermission.EDIT);
		}
		ProjectConfigurationService projectConfigurationService = resourceContext.getResource(ProjectConfigurationService.class);
		ProjectService projectService = resourceContext.getResource(ProjectService.class);

		try {
			// On this branch copy-data-from-project is ignored. Outside it, reanalyze-if-required
			// is ignored, since each flag is passed to only one of the two service calls.
			if (onlyConfigUpdate) {
				// update config only
				boolean reanalysisTriggered = projectConfigurationService.editProject(projectConfiguration, reanalyzeIfRequired, skipProjectValidation);
				// The second field reports whether editProject started a re-analysis.
				return Response.ok().entity(new ProjectServiceApi.ProjectUpdateResult("success", reanalysisTriggered)).build();
			} else {
				// update or create
				projectService.createProjectLegacy(projectConfiguration, projectIdToCopyDataFrom, skipProjectValidation);
				// This branch always sets the second field to true, whatever createProjectLegacy
				// did internally.
				return Response.ok().entity(new ProjectServiceApi.ProjectUpdateResult("success", true)).build();
			}
		} catch (BadRequestException e) {
			// A 400 carrying a response is sent as 200 with the refusal's message and a false flag.
			if (e.getResponse() != null) {
				// Catch 400 here and transform it to 200 with content {@link ProjectUpdateResult}
				return Response.ok().entity(new ProjectServiceApi.ProjectUpdateResult(e.getMessage(), false)).build();
			}
			// Any other BadRequestException is rethrown unchanged, so the client gets the error
			// instead of a ProjectUpdateResult.
			throw e;
		}
	}

}
