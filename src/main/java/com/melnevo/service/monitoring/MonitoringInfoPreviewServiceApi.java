package com.melnevo.service.monitoring;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/**
 * API to preview the data that would be sent to the monitoring back-end. This service is not a
 * {@link org.solmerio.engine.service.api.versioning.PublicApi}.
 */
public interface MonitoringInfoPreviewServiceApi {

	/**
	 * Only callers holding the global administrative-services permission may read this preview;
	 * the body is the JSON document as a plain string.
	 */
	@Operation(summary = "Returns a preview of the data we would send", description = "Returns a the preview of the " +
			"data we would send to our monitoring back-end.", tags = "Monitoring")
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	String getMonitoringPreview() throws StorageException;

}
