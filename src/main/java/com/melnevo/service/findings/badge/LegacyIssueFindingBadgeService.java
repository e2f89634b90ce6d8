/*
 * Serves an issue's finding badge under an older per-project URL by delegating to
 * IssueFindingBadgeService, which it obtains through the JAX-RS resource context so the delegate
 * is set up like a normally routed resource. The delegate's result is wrapped in an image/svg+xml
 * response. An InternalServerErrorException from the delegate becomes a plain-text "failure" body
 * with status 200 instead of an error status.
 */
package com.melnevo.service.findings.badge;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Returns finding badges for issues. */
@LegacyApi
@Hidden
@Path("p/{project}/issue-finding-badge.svg")
public class LegacyIssueFindingBadgeService extends ApiBase {

	/**
	 * Injected by JAX-RS and used on each request to obtain the delegate resource, rather than
	 * constructing the delegate directly.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Returns a finding badge for the given issue. */
	@Badge
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@GET
	@Path("{issueId}")
	@Operation(summary = "Get issue finding badge", description = "Creates a finding badge for the given issue.")
	@Produces(MediaType.WILDCARD)
	public Response getIssueFindingBadge(
			@Parameter(description =
					"ID of the issue to create a finding badge for." +
							" The format is the connector ID of the originating issue tracker/requirements" +
							" management tool (as specified in the connector settings in the project configuration)," +
							" followed by the separator '|', followed by the ID of the issue, as it is provided" +
							" by the external issue tracker/requirements management tool. For example, an issue with" +
							" the ID \"TS-123\" is imported using an issue tracker connector with the connector" +
							" ID \"issues1\". The expected ID is then \"issues1|TS-123\". For compatibility reasons," +
							" using only the issue ID (e.g. \"TS-123\") is also supported but discouraged."
			) @PathParam("issueId") String issueId) throws StorageException {
		// The issue ID is passed through unchanged, so both the connector-qualified form such as
		// "issues1|TS-123" and the bare form "TS-123" reach the delegate exactly as the caller
		// sent them.
		IssueFindingBadgeService resource =
				resourceContext.getResource(IssueFindingBadgeService.class);
		try {
			return Response.ok(resource.getIssueFindingBadge(issueId), "image/svg+xml").build();
		} catch (InternalServerErrorException exception) {
			// Only InternalServerErrorException is caught here; a StorageException or any other
			// exception from the delegate still propagates to the caller.
			return Response.ok("failure", MediaType.TEXT_PLAIN_TYPE).build();
		}
	}
}
