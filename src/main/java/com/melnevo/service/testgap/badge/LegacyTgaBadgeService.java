/*
 * Serves the test gap badge under the older per-project badge path and hands all the real work to
 * TgaBadgeService. The issue ID arrives here as its own query parameter and is copied into the
 * request options before delegating. The returned SVG bytes are then wrapped in a 200 response
 * with an explicit SVG content type.
 */
package com.melnevo.service.testgap.badge;

import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaRequestQueryOptions;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;

/** Legacy Test Gap Analysis Badge Service. */
@Path("p/{project}/tga-badge.svg")
@Hidden
@LegacyApi
public class LegacyTgaBadgeService {

	/**
	 * Injected by JAX-RS for each request. It is used only to obtain a TgaBadgeService instance
	 * with its own injections in place.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Retrieves the test gap badge. */
	@GET
	@Badge
	@Operation(summary = "Get test gap badge", description = "Calculates the test gap badge for the given path "
			+ "or the given issue ID and returns the value as an SVG badge.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("*/*")
	public Response getTestGapBadge(@Parameter(description = "Issue ID to create the test badge for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\". For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but discouraged.")
	@QueryParam("issueId") String issueId,
									@Parameter(description = "Allows to specify badge format")
									@QueryParam("format") String format,
									@BeanParam CoverageSourceQueryParameters coverageParameters,
									@BeanParam IssueTgaParameters issueTgaParameters,
									@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalBasedParameters,
									@BeanParam TgaRequestQueryOptions tgaRequestParameters)
			throws StorageException {
		// getResource lets the JAX-RS runtime create and inject the delegate. Its context fields
		// are therefore populated as they would be for a directly routed request.
		TgaBadgeService tgaBadgeService = resourceContext.getResource(TgaBadgeService.class);
		// The delegate reads the issue ID only from the request options, both for its
		// unknown-issue check and for the request it builds. It must therefore be set before the
		// call. A missing issueId stays null, which the delegate treats as no single issue.
		tgaRequestParameters.setIssueId(issueId);
		// This method is declared to produce any type, so the SVG media type is set explicitly on
		// the response.
		return Response
				.ok(tgaBadgeService.getTestGapBadge(format, coverageParameters, issueTgaParameters,
						timeIntervalBasedParameters, tgaRequestParameters), "image/svg+xml").build();
	}

}
