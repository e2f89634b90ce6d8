/*
 * Serves the instance label as plain text on a GET to api/instance-label. No login is needed. The
 * label is read from the global storage system through InstanceLabelOption.
 */
package com.melnevo.service.admin.config;

import com.melnevo.core.options.InstanceLabelOption;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;

@Path("api/instance-label")
public class InstanceLabelService extends ApiBase {

    /** Retrieves the Melnevo instance label. */
    @GET
    @Operation(summary = "Get instance label", description = "Allows to retrieve the "
            + "server's instance label, as set in the admin settings.", tags = "System")
    @Produces(MediaType.TEXT_PLAIN)
    @RequiresNoLogin
    public String getInstanceLabel() {
        try {
            return InstanceLabelOption.getLabel(getGlobalStorageSystem());
        } catch (StorageException e) {
            // A StorageException becomes an HTTP 500. Its message carries the storage error text,
            // and the original exception is kept as the cause so the stack trace survives.
            throw new InternalServerErrorException(
                    "Could not retrieve the instance label from the database: " + e.getMessage(), e);
        }
    }
}
