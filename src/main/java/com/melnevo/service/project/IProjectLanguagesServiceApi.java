/*
 * Declares the project languages endpoint: a GET that takes the project id from the "project" path
 * parameter, requires VIEW permission on that project, and returns the project's configured
 * languages as a list. It is marked public API since VERSION_5_5_0 and may throw StorageException.
 */
package com.melnevo.service.project;

import com.melnevo.core.migration.EMelnevoVersion;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

public interface IProjectLanguagesServiceApi {

    @GET
    @PublicApi(since = EMelnevoVersion.VERSION_5_5_0)
    @Operation(summary = "Get project languages", description = "Returns a list of languages a project has been configured for", tags = "Project")
    @RequiresProjectPermission(EProjectPermission.VIEW)
    List<ELanguage> getLanguages(
            @PathParam("project") PublicProjectId projectId
    ) throws StorageException;

}
