/*
 * Declares the project-scoped baseline endpoints. Listing all baselines and reading one need view
 * permission, while creating, updating and deleting one need the baseline-editing permission. A
 * single baseline is addressed by its name as the last path segment.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.baseline.BaselineInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * The {@link IBaselineServiceApi} provides methods required for accessing all baselines of a project.
 */
public interface IBaselineServiceApi {

    /**
     * Returns the baselines as a plain list, unlike the global service, which groups them by
     * project.
     */
    @GET
    @PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get all baselines", description = "Returns a list of all configured baselines for the project.", tags = "Baselines")
    List<BaselineInfo> getAllBaselines() throws StorageException;

    @GET
    @Path("{baseline}")
    @PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Operation(summary = "Get baseline", description = "Returns details on a configured baseline.", tags = "Baselines")
    BaselineInfo getBaseline(@PathParam("baseline") String baseline) throws StorageException;

    /**
     * PUT covers both creation and update. The name in the path is the target name, the old-name
     * query parameter is only needed for a rename, and the request body is mandatory.
     */
    @PUT
    @Path("{baseline}")
    @PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
    @RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
    @Operation(summary = "Update baseline", description = "Creates a new or updates an existing baseline.", tags = "Baselines")
    void createOrUpdateBaseline(@PathParam("baseline") String baseline,
                                @Parameter(description = "Old baseline name, needed if case of baseline renaming") @QueryParam("old-name") String oldName,
                                @RequestBody(required = true) BaselineInfo baselineInfo) throws StorageException;

    /**
     * Deleting is guarded by the same editing permission as updating; annotation order has no
     * effect on this.
     */
    @DELETE
    @Path("{baseline}")
    @PublicApi(since = EMelnevoVersion.VERSION_5_2_0)
    @Operation(summary = "Delete baseline", description = "Deletes a baseline.", tags = "Baselines")
    @RequiresProjectPermission(EProjectPermission.EDIT_BASELINES)
    void deleteBaseline(@PathParam("baseline") String baseline) throws StorageException;
}
