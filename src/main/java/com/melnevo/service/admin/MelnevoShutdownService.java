/*
 * Exposes api/shutdown for stopping the running instance through ShutdownManager. A GET returns an
 * HTML form page built by the admin base class. A POST, sent from that form or any other client,
 * logs the request and hands the exit code to the process-wide ShutdownManager. Both calls require
 * the global permission for administrative services.
 */
package com.melnevo.service.admin;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.shutdown.ShutdownManager;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Service for shutting down Melnevo through the usual shutdown process. */
@Path("api/shutdown")
public class MelnevoShutdownService extends AdminServiceBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Provides an interface to shutdown Melnevo. */
	@GET
	@Operation(summary = "Shutdown Melnevo", description = "Provides an UI to issue a Melnevo shutdown request.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getMelnevoShutdownPage() {
		return buildHttpFormPage();
	}

	/** Shuts down Melnevo. */
	@POST
	@Operation(summary = "Shutdown Melnevo", description = "Allows to shut down a running Melnevo instance", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void shutdown(@Parameter(description = "The exit code of the process. By convention, a nonzero status code indicates abnormal termination.")
						 @DefaultValue("0") @FormParam("exitCode") int exitCode) {
		// The request is logged at warn level before the handoff, so the stop and its exit code
		// are recorded even though shutdown follows immediately.
		LOGGER.warn("User requested shutdown of instance with exit code " + exitCode);
		// An absent exitCode form field defaults to 0, and any int value is passed on unchecked as
		// the exit code.
		ShutdownManager.getInstance().shutdown(exitCode);
	}

}
