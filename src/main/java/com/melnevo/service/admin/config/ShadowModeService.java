/*
 * Reports whether shadow mode is enabled, as plain text on a GET to api/shadow-mode. No login is
 * needed. The flag is read from the global storage system through ShadowModeOption.
 */
package com.melnevo.service.admin.config;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.index.option.ShadowModeOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;

@Path("api/shadow-mode")
public class ShadowModeService extends ApiBase {

    /** Retrieves the Melnevo instance shadow mode state. */
    @GET
    @Produces(MediaType.TEXT_PLAIN)
    @Operation(summary = "Get shadow mode state", description = "Allows to determine "
            + "whether the server is in shadow mode state or not.")
    @RequiresNoLogin
    public boolean getShadowModeState() {
        try {
            return ShadowModeOption.isShadowModeEnabled(getGlobalStorageSystem());
        } catch (StorageException e) {
            // A storage failure is not reported as false. It becomes an HTTP 500 with the
            // underlying message appended and the StorageException chained as the cause.
            throw new InternalServerErrorException(
                    "Could not retrieve the shadow mode setting from the database: " + e.getMessage(), e);
        }
    }
}
