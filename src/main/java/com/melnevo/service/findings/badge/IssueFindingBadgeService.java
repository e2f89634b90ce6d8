/*
 * Serves an SVG finding badge for one issue. The issue's finding churn is fetched through the
 * inherited getFindingChurn, and its added, in-changed-code and removed findings are turned into a
 * FindingDelta without summary. FindingBadgeCreator then renders that delta. The endpoint needs
 * VIEW permission on the project and answers with image/svg+xml bytes, including for the
 * documented 404 and 409 error cases.
 */
package com.melnevo.service.findings.badge;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.issues.jira.JiraConnectorUtils;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.service.findings.FindingChurnByIssueServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.Badge;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for creating finding delta badges for issues.
 */
@Path("api/projects/{project}/issues/{issueId}/findings-badge")
public class IssueFindingBadgeService extends FindingChurnByIssueServiceBase {

	/** {@link Logger} for this class */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The issueId path parameter is expected as connector ID, '|', and external issue ID; a bare
	 * issue ID is still passed through unchanged to getFindingChurn.
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_9_0)
	@Badge
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get issue finding badge",
			description = "Creates a finding badge for the given issue.",
			tags = {"Issues", "Findings", "Badge"},
			responses = {
					@ApiResponse(responseCode = "404", description = "Issue with provided ID could not be found.",
							content = @Content(mediaType = "image/svg+xml", schema = @Schema(description = "Error badge with message.", implementation = String.class))),
					@ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found",
							content = @Content(mediaType = "image/svg+xml", schema = @Schema(description = "Error badge with message.", implementation = String.class)))
			})
	@Produces("image/svg+xml")
	public byte[] getIssueFindingBadge(
			@Parameter(description = "ID of the issue to create a finding badge for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\". For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but discouraged.")
			@PathParam("issueId") String issueId)
			throws StorageException {
		// The third argument is a flag read from the project storage system by the connector
		// utilities, with this class's logger handed along.
		FindingChurnList findingChurn = getFindingChurn(issueId, true, //
				JiraConnectorUtils.shouldHideResolveFindingsInBadges(getProjectStorageSystem(), LOGGER));
		return createBadge(findingChurn);
	}

	private static byte[] createBadge(FindingChurnList issueFindingChurn) {
		FindingDelta delta = FindingDelta.createWithoutSummary(//
				issueFindingChurn.getAddedFindings(), issueFindingChurn.getFindingsInChangedCode(),
				issueFindingChurn.getRemovedFindings());
		// Zero findings are always drawn here: with showZeroFindings set, FindingBadgeCreator
		// never falls back to its gray template, so churn of 2 added, 0 in changed code and 1
		// removed shows all three segments with counts 2, 0 and 1.
		String svgBadge = new FindingBadgeCreator(delta, true).createBadge();
		// The SVG text is returned as bytes, matching the byte[] return type for the image/svg+xml
		// response.
		return StringUtils.stringToBytes(svgBadge);
	}
}
