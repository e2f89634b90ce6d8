/*
 * Exposes, as a public REST endpoint under the project's issues path, the aggregated finding churn
 * of one issue across all of its commits. The single GET method only binds and documents the
 * request parameters, guarded by VIEW permission on the project. It then hands all the work to
 * getFindingChurn, inherited from FindingChurnByIssueServiceBase, passing a fixed false flag and
 * the caller's choice about resolved findings.
 */
package com.melnevo.service.findings;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.tracking.FindingChurnList;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/**
 * Provides methods to retrieve findings, that have changed (added, removed or changed)
 * over all commits of a requirements management object (in Melnevo an issue).
 */
@Path("api/projects/{project}/issues/{issueId}/finding-churn")
public class IssueFindingChurnService extends FindingChurnByIssueServiceBase {

	/**
	 * The issue ID is taken as given from the path, either in the form issues1|TS-123 or as the
	 * bare TS-123; nothing here parses it, so the documented 404 and 409 outcomes come from the
	 * inherited lookup. exclude-resolved-findings is a primitive boolean, so an omitted query
	 * parameter means false and resolved findings stay in the result.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Operation(
			summary = "Get issue finding churn",
			description = "Determines an aggregated finding churn across all commits of the issue.",
			responses = {
					@ApiResponse(responseCode = "404", description = "Issue could not be found"),
					@ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found")
			},
			tags = {"Issues", "Findings"})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public FindingChurnList getIssueFindingChurn(
			@Parameter(
					description = "ID of the issue to determine the finding churn for. The format is the connector ID " +
							"of the originating issue tracker/requirements management tool (as specified in the " +
							"connector settings in the project configuration), followed by the separator '|', followed " +
							"by the ID of the issue, as it is provided by the external issue tracker/requirements " +
							"management tool. For example, an issue with the ID \"TS-123\" is imported using an issue " +
							"tracker connector with the connector ID \"issues1\". The expected ID is then " +
							"\"issues1|TS-123\". For compatibility reasons, using only the issue ID (e.g. " +
							"\"TS-123\") is also supported but discouraged.",
					required = true)
			@PathParam("issueId")
			String issueId,
			@Parameter(description = "If set, findings that have already been resolved will not be included in the result")
			@QueryParam("exclude-resolved-findings") boolean excludeResolvedFindings) throws StorageException {
		// The second argument is fixed to false for this endpoint, and its effect is defined by
		// the base class method; a StorageException thrown there reaches the caller unchanged.
		return getFindingChurn(issueId, false, excludeResolvedFindings);
	}
}
