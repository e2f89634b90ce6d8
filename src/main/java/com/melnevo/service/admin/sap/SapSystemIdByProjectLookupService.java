/*
 * Returns the SAP system ID configured for one project, given by its public ID. The project is
 * resolved through the index layer and checked against the caller's visible projects. Its SAP
 * system ID is then read from the project's connector by AbapProjectUtils.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.Optional;

import javax.naming.NoPermissionException;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;

/**
 * Provides a service to get the sap system id for a project.
 */
@Path("api/sap-system-id-by-project")
public class SapSystemIdByProjectLookupService extends ApiBase {

    /**
     * Looks up the SAP system ID for the given project.
     */
    @GET
    @Path("{project-id}")
    @PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
    @Operation(summary = "Get the SAP system ID corresponding to given project.", description = "Looks up the SAP " +
            "System ID by the Melnevo project.", tags = {"SAP", "Project"})
    @RequiresNoPermission(description = "The service will only search among projects visible to current user.")
    public String lookupSapSystemIdByProjectId(@Parameter(description = "System ID of SAP system")
                                               @PathParam("project-id") String projectId)
            throws StorageException, NoPermissionException {
        IndexLayer indexLayer = getIndexLayer();

        ProjectInfo info = indexLayer.resolveProject(PublicProjectId.of(projectId));
        // Visibility is checked on the resolved ProjectInfo. A project that exists but is hidden
        // from the caller fails with NoPermissionException before its connector is read.
        if (!getPermissions().getVisibleProjects().contains(info)) {
            throw new NoPermissionException("No permission to access the project " + projectId);
        }

        // An empty result means the connector holds no SAP system ID for this project. That case
        // is reported through SapSystemIdNotFoundException instead of returning an empty response.
        Optional<String> systemId = AbapProjectUtils.getSapSystemIdFromConnector(info, indexLayer);
        if (systemId.isEmpty()) {
            throw new SapSystemIdNotFoundException("Couldn't find a SAP system id for the project " + projectId);
        } else {
            return systemId.get();
        }

    }

}
