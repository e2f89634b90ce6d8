/*
 * Returns the baselines of several projects in one call, keyed by project ID string. The POST
 * handler reads project IDs from a form body and forwards them to the GET handler, so both go
 * through the same permission filtering. That filtering drops every requested project the current
 * user cannot see before each remaining project's baseline index is read.
 */
package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.baseline.BaselineIndex;
import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.PermissionUtils;

@Path("api/baselines")
public class GlobalBaselineService extends ApiBase {

    @GET
    @Operation(summary = "Get all baselines", description = "Returns a list of all configured baselines for the given projects "
            + "or for all visible projects if no project ID is given.", tags = "Baselines")
    @RequiresNoPermission(description = "No permissions needed, as the service checks if all listed projects are visible to the user.")
    public Map<String, List<BaselineInfo>> getBaselines(@QueryParam("project") List<String> projectIds)
            throws StorageException {
        return getAllBaselinesByProjects(projectIds);
    }

    @POST
    @Operation(summary = "Get all baselines", description = "Returns a list of all configured baselines for the given projects "
            + "or for all visible projects if no project ID is given. POST endpoint to workaround long URL problem.", tags = "Baselines")
    @RequiresNoPermission(description = "No permissions needed, as the service checks if all listed projects are visible to the user.")
    public Map<String, List<BaselineInfo>> postBaselines(@FormParam("project") List<String> projectIds)
            throws StorageException {
        // Delegating keeps the POST result identical to the GET result; only the source of the IDs
        // differs.
        return getBaselines(projectIds);
    }

    /**
     * Returns all baselines for given projects. Only visible projects for current user are returned.
     */
    private Map<String, List<BaselineInfo>> getAllBaselinesByProjects(List<String> projectIds) throws StorageException {
        // Only IDs visible under the caller's permissions come back, so a project the user may not
        // see never reaches the index lookup below.
        List<? extends IProjectId> projects = PermissionUtils
                .getVisibleProjectIds(getGlobalStorageSystem(), getPermissions(), PublicProjectId.of(projectIds));
        Map<String, List<BaselineInfo>> baselinesByProject;

        // Both branches start from an empty map, so when no requested project is visible the
        // caller receives an empty map rather than null.
        if (projects.isEmpty()) {
            baselinesByProject = new HashMap<>();
        } else {
            baselinesByProject = new HashMap<>();
            for (IProjectId project : projects) {
                BaselineIndex baselineIndex = serviceInfo.getProjectStorageSystem(project).openProjectIndex(BaselineIndex.class, null);

                // Each entry maps the project's string form to the second list of the index
                // entries; a project listed twice just overwrites its own key.
                baselinesByProject.put(project.toString(), baselineIndex.getAllEntries().getSecondList());
            }
        }

        return baselinesByProject;
    }

}
