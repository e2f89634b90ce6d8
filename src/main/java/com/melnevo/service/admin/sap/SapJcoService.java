package com.melnevo.service.admin.sap;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.abap.jco.JcoReflectionUtils;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;

/** Provides a service to detect the SAP JCo loading state. */
@Path("api/sap-jco-loaded")
public class SapJcoService extends ApiBase {

	/** Allows to determine whether the SAP JCo library has been loaded or not. */
	@GET
	@Operation(summary = "Get loading state of SAP JCo library.", description = "Allows to "
			+ "determine whether the SAP JCo library has been loaded or not.")
	@RequiresNoPermission(description = "No permissions needed, as this service will not provide any critical "
			+ "information")
	public boolean getSapJcoLibraryIsLoaded() {
		// Reports only whether the library is loaded and gives no connection details, which is why
		// no permission is required.
		return JcoReflectionUtils.isJCoLibraryLoaded();
	}
}
