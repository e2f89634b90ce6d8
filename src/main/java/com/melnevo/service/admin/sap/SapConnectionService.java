/*
 * Lists the identifiers of the SAP connections stored in the server options, for callers who may
 * configure projects. Every AbapSystemDescription is read from the global ServerOptionIndex. Only
 * the final segment of each map key is kept.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.EComplexPermission;
import org.solmerio.engine.service.api.authorization.RequiresComplexPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Provides service for querying SAP connection identifiers. */
@Path("api/sap-connection-identifiers")
public class SapConnectionService extends ApiBase {

    /** Lists all SAP connection identifiers configured in Melnevo. */
    @GET
    @PublicApi(since = EMelnevoVersion.VERSION_6_4_0)
    @Operation(summary = "Get all existing SAP connection identifiers.", description = "Returns all SAP connection "
            + "identifiers configured in the instance.", tags = {"SAP", "System"})
    @RequiresComplexPermission(EComplexPermission.MAY_CONFIGURE_PROJECTS)
    public List<String> returnAllSapSystemConnectionIdentifiers() throws StorageException {
        ServerOptionIndex serverOptionIndex = getIndexLayer().openGlobalIndex(ServerOptionIndex.class);
        // Each key is cut to what follows its last '/', so a key such as a/b/conn1 gives conn1.
        // The list order follows the iteration order of the key set.
        return CollectionUtils.map(AbapSystemDescription.getAllInstances(serverOptionIndex).keySet(),
                sapConnectionDescriptor -> StringUtils.getLastPart(sapConnectionDescriptor, '/'));
    }
}
