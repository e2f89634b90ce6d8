/*
 * Serves a legacy GET that returns the aggregated finding churn of one issue by forwarding to
 * IssueFindingChurnService, which it obtains from the injected ResourceContext. Before forwarding,
 * it reads from the project's storage system whether resolved findings should be hidden in badges.
 * It then passes that flag, together with the unchanged issue id, to the delegate.
 */
package com.melnevo.service.findings;

import com.melnevo.index.issues.jira.JiraConnectorUtils;
import com.melnevo.index.tracking.FindingChurnList;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

@Hidden
@LegacyApi
@Path("p/{project}/issue-finding-churn")
public class LegacyIssueFindingChurnService extends ApiBase {

    /**
     * Passed to JiraConnectorUtils together with the project storage system when the badge setting
     * is read.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    @Context
    private ResourceContext resourceContext;

    @GET
    @Operation(summary = "Get issue finding churn",
            description = "Determines an aggregated finding churn across all commits of the issue.",
            responses = {
                    @ApiResponse(responseCode = "404", description = "Issue could not be found"),
                    @ApiResponse(responseCode = "409", description = "Multiple issues for the provided ID found"), },
            tags = { "Issues", "Findings" })
    @RequiresProjectPermission(EProjectPermission.VIEW)
    @Path("{issueId}")
    public FindingChurnList getIssueFindingChurn(@Parameter(
            description = "ID of the issue to determine the finding churn for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\". For compatibility reasons, using only the issue ID (e.g. \"TS-123\") is also supported but discouraged.") @PathParam("issueId") String issueId)
            throws StorageException {
        // Looked up from resourceContext on each call rather than kept in a field.
        IssueFindingChurnService issueFindingChurnService = resourceContext.getResource(IssueFindingChurnService.class);
        // The flag is computed here and handed to the delegate as a plain argument. The issue id
        // is neither parsed nor validated in this class, so both the "connector|id" form and a
        // bare id reach the service exactly as given.
        boolean shouldHideResolveFindingsInBadges = JiraConnectorUtils.shouldHideResolveFindingsInBadges(getProjectStorageSystem(), LOGGER);

        // The result of the delegate is returned as is, with no further filtering here.
        return issueFindingChurnService.getIssueFindingChurn(issueId, shouldHideResolveFindingsInBadges);
    }

}
