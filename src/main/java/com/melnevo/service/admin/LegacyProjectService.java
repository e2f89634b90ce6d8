/*
 * Keeps the older project endpoints under the path projects, hidden from the API docs, by handing
 * each call to a ProjectService instance obtained from the JAX-RS resource context. The read
 * endpoints choose between the legacy and the current result shape from query flags. The delete
 * and edit endpoints go through LegacyApiUtils, which wraps the ProjectService call. Permissions
 * come from the annotations, plus one explicit read check in getProject.
 */
package com.melnevo.service.admin;

import com.melnevo.index.migration.v88_project_alias.V89ProjectInfoUnmigrated;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.ProjectServiceApi;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * This only has the legacy methods of {@link ProjectService}.
 * Use the new methods in that service.
 */
@Hidden
@LegacyApi
@Path("projects")
public class LegacyProjectService extends ApiBase {

    /**
     * Used instead of constructing ProjectService directly, so that the returned instance has its
     * request-scoped fields injected.
     */
    @Context
    private ResourceContext resourceContext;

    @GET
    @RequiresNoPermission(description = "Only projects visible to the user are returned in the get all queries.")
    public Object getAllProjects(@QueryParam("include-deleting") boolean includeDeleting,
                                 @QueryParam("include-reanalyzing") boolean includeReanalyzing,
                                 @QueryParam("detail") @DefaultValue("false") boolean detail) throws StorageException {
        // With detail=true the full legacy project records are returned; otherwise only aliases or
        // ids are listed. Both include flags go to either call, and visibility filtering is left
        // to ProjectService, as the annotation states.
        ProjectService resource = resourceContext.getResource(ProjectService.class);
        if (detail) {
            return resource.getAllProjectsLegacy(includeDeleting, includeReanalyzing);
        }
        return resource.getAllProjectAliasesOrIds(includeDeleting, includeReanalyzing);
    }

    @GET
    @Path("{projectId}")
    @RequiresNoPermission
    public Object getProject(@PathParam("projectId") PublicProjectId projectId, @QueryParam("exists") boolean exists) throws StorageException {
        ProjectService resource = resourceContext.getResource(ProjectService.class);
        // Returns a Boolean instead of project data, so the response shape depends on the flag; a
        // null result from getProject counts as absent.
        if (exists) {
            // Existence is reported without any permission check
            return resource.getProject(projectId) != null;
        }
        // Without exists, the read permission is checked here explicitly because the method
        // annotation demands none; a failing check stops the call before the legacy project is
        // loaded.
        getPermissions().checkReadInProject(projectId);
        return resource.getProjectLegacy(projectId);
    }


    @DELETE
    @Path("{project}")
    @RequiresProjectPermission(EProjectPermission.DELETE)
    public Response deleteProject(@PathParam("project") PublicProjectId projectId,
                                  @QueryParam("force-delete") boolean forceDelete,
                                  @QueryParam("delete-all-assignments") boolean deleteAllAssignments,
                                  @QueryParam("delete-all-dashboards") boolean deleteAllDashboards)
            throws StorageException {
        // The three query flags default to false when absent and are passed unchanged to
        // deleteProject; LegacyApiUtils builds the Response from that call.
        return LegacyApiUtils.apiCallWithSuccess(ProjectService.class, resourceContext,
                projectService -> projectService.deleteProject(projectId, forceDelete, deleteAllAssignments,
                        deleteAllDashboards));
    }


    @PUT
    @Path("{project}")
    @RequiresProjectPermission(EProjectPermission.EDIT)
    public ProjectServiceApi.ProjectUpdateResult editProject(@PathParam("project") PublicProjectId projectId,
                                                             @RequestBody V89ProjectInfoUnmigrated newProjectInfo) throws StorageException {
        // The body is read in the unmigrated V89 project info form and handed to
        // editProjectLegacy, whose update result becomes the response.
        return LegacyApiUtils.apiCallWithResult(ProjectService.class, resourceContext,
                projectService -> projectService.editProjectLegacy(projectId, newProjectInfo));
    }
}
