/*
 * Keeps the project branches endpoint available under the legacy path p/{project}/branches, hidden
 * from the generated API docs. Its single GET requires view permission on the project and returns
 * whatever ProjectBranchesService produces for the same request.
 */
package org.solmerio.engine.service.repository;

import io.swagger.v3.oas.annotations.Hidden;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.Legacy64BranchesInfo;

/**
 * Endpoint for the legacy project branches API.
 */
@Hidden
@LegacyApi
@Path("p/{project}/branches")
public class LegacyProjectBranchesService extends ApiBase {

	/** Provides access to other JAX-RS resources */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Delegates the get calls to {@link ProjectBranchesService#getBranches()}.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Legacy64BranchesInfo getBranches() throws StorageException {
		// The delegate is obtained through the resource context rather than constructed directly,
		// so the container initializes it and injects its context fields for the current request.
		return resourceContext.getResource(ProjectBranchesService.class).getBranches();
	}

}
