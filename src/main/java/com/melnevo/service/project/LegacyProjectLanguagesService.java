/*
 * Returns, through a hidden legacy GET, the languages a project is configured for as an array. The
 * endpoint declares no permission, so the handler checks read access on the given project itself
 * before asking ProjectLanguagesService for the list via the index layer.
 */
package com.melnevo.service.project;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;

@LegacyApi
@Hidden
@Path("project-languages")
public class LegacyProjectLanguagesService extends ApiBase {
    /**
     * VIEW permission on the project is checked before its languages are read, as the current endpoint requires.
     */
    @GET
    @Operation(
            summary = "Get project languages",
            description = "Returns a list of languages a project has been configured for",
            tags = { "Project" }
    )
    @RequiresNoPermission
    public ELanguage[] getLanguages(@QueryParam("project") PublicProjectId projectId) throws StorageException {
        // Must stay ahead of the lookup so that no project data is read before access is checked.
        getPermissions().checkReadInProject(projectId);
        // The static helper reads the languages through the index layer of the current request.
        List<ELanguage> languages = ProjectLanguagesService.getProjectLanguages(projectId, getIndexLayer());
        // An empty list yields an empty array, not null.
        return languages.toArray(ELanguage[]::new);
    }
}
