/*
 * Receives SCM-Manager webhook calls on an unauthenticated POST endpoint, picks a handler from the
 * X-SCM-Event header and turns the JSON body into index update work. Push events are read into a
 * push payload whose repository URL drives scheduling of affected triggers. Pull request created
 * or updated events are read into a pull request payload whose repository URL, repository id and
 * numeric pull request id go to the base class's merge request trigger scheduling. Malformed JSON
 * becomes a 400 response, while events not listed are acknowledged with 200 and dropped.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.scm_manager.ScmManagerChangeRetriever;
import com.melnevo.index.repository.git.scm_manager.ScmManagerMergeRequestUpdateTrigger;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.lib.commons.string.StringUtils;

@Path("api/scm-manager/web-hook")
public class ScmManagerWebHookService extends GitManagementPlatformWebhookServiceBase {

    public ScmManagerWebHookService() {
        // Hands the base class the change retriever type used for SCM-Manager repositories.
        super(ScmManagerChangeRetriever.class);
    }

    @POST
    @Operation(summary = "Handles the incoming requests from the SCM-Manager server.", description = "Handles the incoming requests from the SCM-Manager server and processes the request body depending on the event." + " The events which are handled by the service are 'SCM-Push-Event'")
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresNoLogin
    public Response processWebHook(
            @HeaderParam("X-SCM-Event") String event,
            @RequestBody byte[] requestBody
    ) throws StorageException {
        // A request without the event header is rejected with 400 before the body is read, so the
        // switch below never runs on an empty event name.
        if (StringUtils.isEmpty(event)) {
            throw new BadRequestException("Event header missing!");
        }

        // The raw bytes are turned into text once and passed to whichever handler matches.
        String queryContent = StringUtils.bytesToString(requestBody);
        // Other event types are ignored
        switch (event) {
            case "SCM-Push-Event":
                handleCommitPush(queryContent);
                break;
            // Created and updated pull requests share one handler through case fall-through, so
            // both schedule the same kind of merge request update.
            case "SCM-Pull-Request-Created-Event":
            case "SCM-Pull-Request-Updated-Event":
                handlePullRequestUpdate(queryContent);
                break;
        }
        // Every request that passes the header check gets 200, including events that matched no
        // case.
        return Response.ok().build();
    }

    /**
     * Reads the pull request payload and schedules merge request update triggers for that
     * repository and pull request; a pull request id of "42" reaches the scheduler as 42L.
     */
    private void handlePullRequestUpdate(String payload) throws StorageException {
        final ScmPullRequestEvent pullRequestEventPayload;
        try {
            pullRequestEventPayload = JsonUtils.deserializeFromJson(payload, ScmPullRequestEvent.class);
        } catch (SolmeRioException e) {
            // Deserialization failures become 400 with the parser message appended, keeping the
            // original exception as the cause.
            throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
        }
        scheduleMergeRequestUpdateTriggers(
                pullRequestEventPayload.repositoryUrl,
                pullRequestEventPayload.repositoryId,
                pullRequestEventPayload.getPullRequestId(),
                ScmManagerMergeRequestUpdateTrigger.class,
                null
        );
    }

    private void handleCommitPush(String payload) throws BadRequestException, StorageException {
        final ScmPushEvent pushPayload;
        try {
            pushPayload = JsonUtils.deserializeFromJson(payload, ScmPushEvent.class);
        } catch (SolmeRioException e) {
            throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
        }

        // Only the push payload's repository URL is used, passed along with the base class's index
        // layer.
        RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(
                pushPayload.repositoryUrl,
                getIndexLayer(),
                null
        );
    }

    /**
     * Payload return for a <code>SCM-Push-Event</code>
     */
    private static class ScmPushEvent {
        @JsonProperty("repositoryId")
        private String repositoryId;

        @JsonProperty("repositoryUrl")
        private String repositoryUrl;

        @JsonProperty("branchName")
        private String branchName;
    }

    /**
     * Payload return for a <code>SCM-Pull-Request-Created-Event</code> or <code>SCM-Pull-Request-Updated-Event</code>
     */
    private static class ScmPullRequestEvent {
        @JsonProperty("repositoryId")
        private String repositoryId;

        @JsonProperty("repositoryUrl")
        private String repositoryUrl;

        /**
         * Kept as text in the payload; getPullRequestId converts it when scheduling.
         */
        @JsonProperty("pullRequestId")
        private String pullRequestId;

        /** Parses the pull request id into a number. */
        private long getPullRequestId() {
            // Long.parseLong throws NumberFormatException if the id is missing or not a decimal
            // number, so "42" gives 42 but "PR-42" fails.
            return Long.parseLong(pullRequestId);
        }
    }
}
