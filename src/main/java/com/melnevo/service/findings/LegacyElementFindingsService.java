/*
 * Serves hidden legacy findings endpoints under p/{project}/findings for any element path. The
 * path-less GET reuses the path-based one with the code root, so both go through the same steps.
 * They run the inherited filtered, sorted and paginated retrieval, then applyLegacyType converts
 * the result into the requested legacy response format.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.findings.options.LegacyFindingsRequestOptions;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides methods to retrieve findings for elements.
 *
 * @see ElementFindingsServiceBase
 */
@Hidden
@LegacyApi
@Path("p/{project}/findings")
public class LegacyElementFindingsService extends ElementFindingsServiceBase {

	/** Return all findings for the given project. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all findings")
	public Response getFindings(@BeanParam LegacyFindingsRequestOptions requestOptions) throws StorageException {
		// Calling the path-based overload keeps a single implementation, so a change there also
		// applies to the project-wide request.
		return getFindings(UniformPath.codeRoot(), requestOptions);
	}

	/** Return findings for the given element. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{uniformPath : .*}")
	@Operation(summary = "Get findings")
	public Response getFindings(@PathParam("uniformPath") UniformPath uniformPath,
								@BeanParam LegacyFindingsRequestOptions requestOptions) throws StorageException {
		// The .* path pattern lets uniformPath include slashes, so src/a/B.java binds as one
		// value; the false flag is fixed for both endpoints of this class.
		FindingsWithCount findingsWithCount = super.retrieveFilteredFindingsWithSortingAndPagination(
				uniformPath, false, requestOptions.getFindingsFilterSettings(),
				requestOptions.getSortOptions(), requestOptions.getPaginationOptions(), requestOptions.isPretty());

		// The commit passed here is the same one that filtered the findings, taken again from the
		// filter settings.
		return applyLegacyType(findingsWithCount, requestOptions.getResponseFormat(),
				requestOptions.getFindingsFilterSettings().getCommit());
	}
}
