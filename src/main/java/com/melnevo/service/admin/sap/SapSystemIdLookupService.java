/*
 * Lists the projects that use a given SAP system ID. The search is delegated to AbapProjectUtils
 * with the caller's permissions, and each project ID is converted to its string form.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.repository.sap.abapsystem.AbapProjectUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;

import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Provides a service to get the projects for a sap system id. */
@Path("api/projects-by-sap-system-id")
public class SapSystemIdLookupService extends ApiBase {

	/**
	 * Looks up the projects with an sap system configured that is using the given
	 * SAP system id.
	 */
	@GET
	@Path("{sap-system-id}")
	@PublicApi(since = EMelnevoVersion.VERSION_5_7_0)
	@Operation(summary = "Get projects corresponding to given SAP system ID.", description = "Looks up Melnevo "
			+ "projects by SAP System ID. Returns project aliases or project IDs if no alias available.", tags = {"SAP",
			"Project"})
	@RequiresNoPermission(description = "The service will only search among projects visible to current user.")
	public List<String> lookupProjectBySapSystemId(@Parameter(description = "System ID of SAP system")
												   @PathParam("sap-system-id") String systemId)
			throws StorageException {
		// The last argument is true here, while the update service passes false for the same
		// lookup; what it selects lies in AbapProjectUtils. The caller's permissions are passed in
		// so the search can take them into account. ProjectIdBase::toString then produces each
		// returned string.
		return CollectionUtils.map(
				AbapProjectUtils.getProjects(systemId, getIndexLayer(), getPermissions(), true),
				ProjectIdBase::toString);
	}

}
