/*
 * Lets administrators clear the ABAP history ID lock flag for one SAP connection configuration
 * through a DELETE request. The configuration ID from the path is looked up in the global
 * ServerOptionIndex, and an unknown ID gives 404. Otherwise AbapRepositoryUtil sends the clear
 * request to the ABAP system, and any return code other than the success code gives 500.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.index.repository.sap.abapsystem.AbapRepositoryUtil;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.rfc.SapSystemCommunicationException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Provides a service to reset the ABAP history ID lock flag for synchronization. */
@Path("api/sap-history-id-lock")
public class SapHistoryIdLockService extends ApiBase {

	/**
	 * Resets the lock flag in the ABAP system. This is only needed in rare situations
	 * in which the lock flag was not reset properly after a previous export.
	 */
	@DELETE
	@Path("{sapConfigurationId}")
	@Operation(summary = "Clear history ID", description = "Clears the history ID lock flag "
			+ "for the given SAP configuration. The lock flag is set in table /CQSE/ABAPEXP "
			+ "in the SAP system when a Melnevo export is active as only one instance of "
			+ "Melnevo should access the same history. In rare cases, e.g. the export job "
			+ "did not finish properly, the lock flag remains set. This prevents further "
			+ "fetching of ABAP changes. In this case, this service can be called to reset "
			+ "the flag.", tags = "SAP", responses = {
			@ApiResponse(responseCode = "404", description = "No SAP connection configuration found for given ID.")
	})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public void clearHistoryIdLock(
			@Parameter(description = "Identifier of the SAP connection configuration "
					+ "in the Admin perspective.", required = true)
			@PathParam("sapConfigurationId") String sapConfigurationId)
			throws StorageException, SapSystemCommunicationException {
		// The option index is opened once and reused, both for the configuration lookup and for
		// the clear call.
		ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);

		AbapSystemDescription abapSystemDescription = AbapSystemDescription
				.getInstanceFromOptionIndex(sapConfigurationId, serverOptionIndex);

		// A null description means no configuration exists under this ID. Checking it first keeps
		// the clear call from running without connection data.
		if (abapSystemDescription == null) {
			throw new NotFoundException("No SAP connection configuration found for ID '" + sapConfigurationId + "'.");
		}

		// The returned int is the sy-subrc of the UPDATE in the ABAP system. A
		// SapSystemCommunicationException is not caught here and leaves the method unchanged.
		int returnCode = AbapRepositoryUtil.clearAbapHistoryIdLock(sapConfigurationId, serverOptionIndex,
				abapSystemDescription);

		// Only the exact success code counts. Any other value is put into the error message
		// unchanged, so an administrator can see the raw code.
		if (returnCode != AbapRepositoryUtil.CLEAR_LOCK_SUCCESS_RETURN_CODE) {
			throw new InternalServerErrorException(
					"Could not clear lock flag, sy-subrc of UPDATE was " + returnCode + ".");
		}
	}

}
