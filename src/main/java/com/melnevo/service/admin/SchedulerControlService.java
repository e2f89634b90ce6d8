/*
 * Lets administrators send a control command to the scheduler under api/scheduler. A GET returns
 * an HTML form page built by the admin base class. A POST binds the command form field to an
 * ESchedulerCommand constant and passes it to SchedulerCommunicator over the service's message
 * broker. Both calls need the global permission for administrative services.
 */
package com.melnevo.service.admin;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.ESchedulerCommand;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Service for controlling the scheduler via REST. */
@Path("api/scheduler")
public class SchedulerControlService extends AdminServiceBase {

	/** Provides an interface to the scheduler commands. */
	@GET
	@Operation(summary = "Execute scheduler command", description = "Provides a UI to send a command to the scheduler" +
			" control.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_HTML)
	public String getSchedulerControlPage() {
		return buildHttpFormPage();
	}

	/** Sends a scheduler command to the scheduler. */
	@POST
	@Operation(summary = "Execute scheduler command", description = "Allows to pass a command to the scheduler. The " +
			"command is appended to the URL and should be one of the values from ESchedulerCommand. Note that " +
			"using this service may harm the stability and data integrity of your instance.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void executeCommand(@FormParam("command") ESchedulerCommand command) {
		// The third argument is passed as null, and the method returns nothing, so the caller gets
		// an empty response with no result of the command. If the form omits the field, command
		// arrives here as null.
		SchedulerCommunicator.sendSchedulerCommand(serviceInfo.getMessageBroker(), command, null);
	}

}
