/*
 * Keeps the older POST route under issues/metrics working by forwarding each call to
 * IssueQueriesService, which holds the actual logic.
 */
package com.melnevo.service.issues;

import com.melnevo.core.migration.EMelnevoVersion;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Deprecated implementation of {@link IssueQueriesService}. Sets up deprecated routes for backward compatibility and
 * delegates to {@link IssueQueriesService}.
 */
@Path("api/projects/{project}/issues/metrics")
public class IssueMetricsService {

	/**
	 * Injected by JAX-RS. It is used to obtain IssueQueriesService as a container-managed resource
	 * rather than creating it with new.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Deprecated implementation of {@link IssueQueriesService#saveIssueQueryDescriptor}. */
	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0, deprecatedSince = EMelnevoVersion.VERSION_7_4_0)
	@Operation(summary = "Save issue query", description = "Creates an issue query descriptor in the system.", tags = {
			"Issues", "Stored Queries" })
	@RequiresProjectPermission({ EProjectPermission.EDIT_ISSUE_QUERIES })
	public void saveIssueQueryDescriptor(
			@RequestBody(required = true) StoredQueryDescriptor storedQueryDescriptor) throws StorageException {
		// Obtaining the resource from the context gives it the container's injections, just as a
		// direct request to its own route would.
		IssueQueriesService resource = resourceContext.getResource(IssueQueriesService.class);
		resource.saveIssueQueryDescriptor(storedQueryDescriptor);
	}

}
