/*
 * Serves finding delta badges under the p/{project}/finding-badge.svg path, hidden from the API
 * docs, by handing each request to FindingDeltaService. The root endpoint forwards to the path
 * endpoint with the code root. The path endpoint stores the uniform path in the time range
 * options, converts them and returns the service's SVG bytes.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.service.findings.FindingDeltaService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.LegacyTimeRangeResourceServiceQueryOptions;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for creating finding delta badges.
 */
@Path("p/{project}/finding-badge.svg")
@Hidden
@LegacyApi
public class LegacyFindingBadgeService extends ApiBase {

	/** Used to obtain the finding delta service as a sub-resource. */
	@Context
	private ResourceContext resourceContext;

	/**
	 * Shared by both endpoints so their documentation stays identical.
	 */
	private static final String DOC_SUMMARY = "Get finding delta badge";

	private static final String DOC_DESCRIPTION = "Creates a badge for the finding delta, "
			+ "i.e. for the count of newly added, unmodified, and deleted findings.";

	/**
	 * Without a trailing path the badge covers the whole code root.
	 */
	@GET
	@Badge
	@Operation(summary = DOC_SUMMARY, description = DOC_DESCRIPTION)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("*/*")
	public Response getFindingDeltaBadge(
			@BeanParam LegacyTimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description = "Indicates whether the result should contain the actual delta findings.")
			@QueryParam("numeric-delta-only") boolean numericDeltaOnly) throws StorageException {
		return getFindingDeltaBadgeWithPath(UniformPath.codeRoot(), timeRangeParameters, filterSettings, numericDeltaOnly);
	}

	/**
	 * The regex .* lets the path parameter span several segments, slashes included.
	 */
	@GET
	@Badge
	@Path("{uniformPath: .*}")
	@Operation(summary = DOC_SUMMARY, description = DOC_DESCRIPTION)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("*/*")
	public Response getFindingDeltaBadgeWithPath(@PathParam("uniformPath") UniformPath uniformPath,
			@BeanParam LegacyTimeRangeResourceServiceQueryOptions timeRangeParameters,
			@BeanParam BasicFindingsFilterSettings filterSettings,
			@Parameter(description = "Indicates whether the result should contain the actual delta findings.")
			@QueryParam("numeric-delta-only") boolean numericDeltaOnly) throws StorageException {
		// The path is set on the options before toTimeRangeQueryOptions so that the converted
		// options carry it; this mutates the bean built for this request.
		timeRangeParameters.setUniformPath(uniformPath);
		// Obtained from the JAX-RS ResourceContext rather than created with new, so the container
		// performs injection into the sub-resource.
		FindingDeltaService findingDeltaService = resourceContext.getResource(FindingDeltaService.class);
		byte[] svg = findingDeltaService.getFindingDeltaBadge(timeRangeParameters.toTimeRangeQueryOptions(),
				filterSettings, numericDeltaOnly, null);
		return Response.ok(svg, "image/svg+xml").build();
	}
}
