/*
 * Serves hidden legacy findings endpoints for ABAP code under p/{project}/abap-findings. The
 * path-less GET covers the whole code root through the inherited filtered, sorted and paginated
 * retrieval. The other GET selects one ABAP object and hands the work to
 * AbapElementFindingsService, taken from the injected resource context. Both read every option
 * from one LegacyFindingsRequestOptions bean and finish through applyLegacyType, which gets the
 * bean's response format and the commit from its filter settings.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsWithCount;
import com.melnevo.service.findings.options.LegacyFindingsRequestOptions;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Provides methods to retrieve findings for ABAP elements.
 *
 * @see ElementFindingsServiceBase
 */
@Hidden
@LegacyApi
@Path("p/{project}/abap-findings")
public class LegacyAbapElementFindingsService extends ElementFindingsServiceBase {

	/**
	 * JAX-RS injects this context; it is used to get an AbapElementFindingsService instance from
	 * the container instead of creating one with new.
	 */
	@Context
	private ResourceContext resourceContext;

	/** Returns all findings for the given project. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get all ABAP findings", description = "Returns all findings for the given project.")
	public Response getAbapFindings(@BeanParam LegacyFindingsRequestOptions requestOptions) throws StorageException {
		// The code root path and the false flag are fixed, so this endpoint never narrows to a
		// sub-path; the pretty flag from the options is passed through.
		FindingsWithCount findingsWithCount = super.retrieveFilteredFindingsWithSortingAndPagination(
				UniformPath.codeRoot(), false, requestOptions.getFindingsFilterSettings(),
				requestOptions.getSortOptions(), requestOptions.getPaginationOptions(), requestOptions.isPretty());
		// applyLegacyType receives the same commit that drove the filtering, along with the
		// requested response format.
		return applyLegacyType(findingsWithCount, requestOptions.getResponseFormat(),
				requestOptions.getFindingsFilterSettings().getCommit());
	}

	/** Returns findings for the given ABAP source object, function group, or project. */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Path("{objectType}/{sourceObject : .*}")
	@Operation(summary = "Get ABAP findings",
			description = "Returns findings for an ABAP source object, function group, or project. The element is " +
					"expected in the form OBJTYPE/OBJNAME, e.g. 'PROG/ZTEST' or 'FUGR/!ABC!MY_FUNCTION_GROUP'.")
	public Response getAbapFindings(@PathParam("objectType") EAbapObjectType objectType,
			@PathParam("sourceObject") UniformPath sourceObject,
			@BeanParam LegacyFindingsRequestOptions requestOptions,
			@QueryParam("report-missing-objects")
			@Parameter(description = "Whether missing source objects are logged in the service log.")
			@DefaultValue("true") boolean reportMissingObjects) throws StorageException {
		// The .* pattern lets sourceObject span slashes, so for FUGR/!ABC!MY_FUNCTION_GROUP
		// objectType is FUGR and sourceObject is !ABC!MY_FUNCTION_GROUP. reportMissingObjects
		// defaults to true, and the options' pretty flag is not forwarded on this path.
		FindingsWithCount abapFindings = resourceContext.getResource(AbapElementFindingsService.class)
				.getAbapFindings(objectType, sourceObject, requestOptions.getFindingsFilterSettings(),
						requestOptions.getSortOptions(), requestOptions.getPaginationOptions(), reportMissingObjects);
		// The commit and response format come from the same options bean as in the project-wide
		// variant, so both ABAP endpoints shape their output the same way.
		return applyLegacyType(abapFindings, requestOptions.getResponseFormat(),
				requestOptions.getFindingsFilterSettings().getCommit());
	}
}
