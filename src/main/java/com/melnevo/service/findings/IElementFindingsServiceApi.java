/*
 * Declares the project findings endpoints: a filtered list, a lookup by finding IDs, a list with
 * extra counts, and an export in a chosen format. Each of them needs view permission on the
 * project. Three take their options as bean parameters gathered from the request, while the ID
 * lookup reads its IDs from the body. Each documents a 400 response for invalid filter options,
 * and the shared description text is concatenated into the annotations.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.service.findings.options.FindingsExportRequestOptions;
import com.melnevo.service.findings.options.FindingsRequestOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * The {@link IElementFindingsServiceApi} provides methods required for accessing the tracked findings service.
 */
public interface IElementFindingsServiceApi {

	/** Repeating descriptions. */
	String GENERIC_DESCRIPTION = "For recursive queries, these are all findings found in the sub-tree. Filter "
			+ "parameters allow to only retrieve findings in a specific category and/or group. There is an upper limit"
			+ " for the number of returned findings.";

	/**
	 * Interface fields are implicitly static and final, so both strings are compile-time constants
	 * and may be joined into annotation values.
	 */
	String BAD_REQUEST_DESCRIPTION = "One of the filter options is invalid.";

	/**
	 * Serves the base path; filters, including an optional path prefix, come from the request
	 * options bean.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_5_6_0)
	@Operation(summary = "Get findings", description = "Gets a list of all findings. Findings can be filtered "
			+ "by path prefix. " + GENERIC_DESCRIPTION, tags = "Findings", responses = {
					@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION) })
	List<TrackedFinding> getFindings(@BeanParam FindingsRequestOptions requestOptions)
			throws StorageException;

	/**
	 * This is a POST so that the ID list travels in the request body. The t parameter, a
	 * millisecond timestamp optionally preceded by a branch name and a colon, selects the point in
	 * history.
	 */
	@POST
	@Path("with-ids")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@PublicApi(since = EMelnevoVersion.VERSION_6_0_0)
	@Operation(summary = "Get findings with provided ids", description = "Gets a list of all findings with provided ids.", tags = "Findings", responses = {
			@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION) })
	List<TrackedFinding> getFindingsWithIds(@RequestBody List<String> findingIds,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp "
					+ "giving the time (in milliseconds since 1970) for which the data should be provided. This can "
					+ "optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException;

	/**
	 * Takes the same options as the plain list, but the answer is wrapped in an extended result
	 * with counts; unlike its neighbours, it carries no public-API marker.
	 */
	@GET
	@Path("with-count")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get findings with false positive counts", description = "Gets a list "
			+ "of all findings with additional information on . " + GENERIC_DESCRIPTION, tags = "Findings", responses = {
					@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION) })
	ExtendedFindingsWithCount getFindingsWithCount(@BeanParam FindingsRequestOptions requestOptions)
			throws StorageException;

	/**
	 * Exports the findings in the requested format.
	 */
	@GET
	@Path("export/{format}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Export findings", description = "Exports findings for the element with the provided uniform path in the given format.", tags = "Findings", responses = {
			@ApiResponse(responseCode = "400", description = BAD_REQUEST_DESCRIPTION) })
	Response getFindingsExport(@BeanParam FindingsExportRequestOptions exportRequestOptions) throws StorageException;

}
