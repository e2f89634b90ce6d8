/*
 * Maps an SAP system id given in the path to the list of project ids, as strings, that
 * SapSystemIdLookupService returns, through a hidden legacy GET endpoint. No permission is
 * declared on the endpoint, and the annotation's description leaves filtering by visibility to the
 * lookup service.
 */
package com.melnevo.service.project;

import com.melnevo.service.admin.sap.SapSystemIdLookupService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;

@LegacyApi
@Hidden
@Path("sap-sysid-projects")
public class LegacySapSystemIdLookupService extends ApiBase {

	/**
	 * Used to obtain SapSystemIdLookupService from the container instead of constructing it here.
	 */
	@Context
	private ResourceContext resourceContext;


	@GET
	@Path("{sap-system-id}")
	@RequiresNoPermission(description = "The service will only search among projects visible to current user.")
	@Operation(summary = "Get projects corresponding to given SAP system ID.")
	public List<String> lookupProjectBySapSystemId(
			@Parameter(description = "System ID of SAP system")
			@PathParam("sap-system-id") String systemId
	) throws StorageException {
		SapSystemIdLookupService sapSystemIdLookupService = resourceContext.getResource(SapSystemIdLookupService.class);
		// The raw path segment is passed on unchanged, with no trimming or validation in this
		// class.
		return sapSystemIdLookupService.lookupProjectBySapSystemId(systemId);
	}
}
