/*
 * Keeps an old issue-metrics path working: it accepts a PUT of a stored query descriptor, hands it
 * to IssueQueriesService and answers with a plain-text success response. The endpoint is hidden
 * from the API docs and needs the permission to edit issue queries.
 */
package com.melnevo.service.issues;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.index.issue.StoredQueryDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

@Hidden
@LegacyApi
@Path("p/{project}/issue-metrics")
public class LegacyIssueMetricsService {

	@Context
	private ResourceContext resourceContext;

	/**
	 * Saves an issue query descriptor into the system.
	 *
	 * @param issueQueryDescriptor the issue query to save
	 */
	@PUT
	@Operation(summary = "Save issue query", description = "Saves an issue query descriptor in the system.")
	@RequiresProjectPermission(EProjectPermission.EDIT_ISSUE_QUERIES)
	public Response saveIssueQueryDescriptor(
			@RequestBody(required = true) StoredQueryDescriptor issueQueryDescriptor) throws StorageException {
		// Obtained through the ResourceContext rather than built with new, so the container
		// injects that resource's own context fields before it is used.
		IssueQueriesService issueQueriesService = resourceContext.getResource(IssueQueriesService.class);
		issueQueriesService.saveIssueQueryDescriptor(issueQueryDescriptor);

		return LegacyApiUtils.plainTextSuccess();
	}
}
