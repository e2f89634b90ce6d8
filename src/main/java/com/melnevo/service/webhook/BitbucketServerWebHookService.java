/*
 * Receives Bitbucket Server webhook posts on one endpoint and dispatches them by the X-Event-Key
 * header. Ref changes schedule pull request updates for each changed ref and then repository-wide
 * triggers, pull request open, modify, merge and decline events schedule an update for that pull
 * request, and deletion removes it from the index. Every handler derives the same lowercased
 * "projectKey/repos/slug" name, so all three paths address a repository by one key. Payloads are
 * read into private Jackson-mapped classes, and parse failures become 400 responses; no request
 * authentication is checked here.
 */
package com.melnevo.service.webhook;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.RepositoryUpdateUtils;
import com.melnevo.index.repository.git.bitbucket.BitbucketInstallationRepositories;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerChangeRetriever;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerMergeRequestUpdateTrigger;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerPullRequest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Responsible for handling incoming events from the Bitbucket on-premise server web-hook.
 * <p>
 * The url of this service is needed for the Bitbucket on-premise server to send web-hooks to.
 */
@Path("api/bitbucket-server/web-hook")
public class BitbucketServerWebHookService extends GitManagementPlatformWebhookServiceBase {

    public BitbucketServerWebHookService() {
        // Hands the Bitbucket Server change retriever type to the shared webhook base class.
        super(BitbucketServerChangeRetriever.class);
    }

    /**
     * Handles the incoming requests from the Bitbucket on-premise server and processes the request
     * body depending on the event.
     *
     * @return An OK response; unsupported events are ignored.
     */
    @POST
    @Operation(
            summary = "Handles the incoming requests from the Bitbucket on-premise server.",
            description = "Handles the incoming requests from the Bitbucket on-premise server and processes the " +
                    "request " +
                    "body depending on the event. The events which are handled by the service are 'repo:refs_changed', " +
                    "'pr:opened', " +
                    "'pr:modified', 'pr:merged', 'pr:declined' and " +
                    "'pr:deleted'.",
            tags = "Voting Connectors"
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresNoLogin
    public Response processWebHooks(
            @HeaderParam("X-Event-Key") String event,
            @RequestBody
            byte[] requestBody) throws StorageException {
        String queryContent = StringUtils.bytesToString(requestBody);
        // A missing event header is a 400, while a known header with an unknown value falls to the
        // default branch and is accepted with 200.
        if (event == null) {
            throw new BadRequestException("Missing X-Event-Key header!");
        }

        switch (event) {
            case "repo:refs_changed":
                handleRepoPushEvent(queryContent);
                break;
            case "pr:opened":
            case "pr:modified":
            case "pr:merged":
            case "pr:declined":
                handlePullRequestEvent(queryContent);
                break;
            case "pr:deleted":
                handleDeletePullRequestEvent(queryContent);
                break;
            default:
                break;
        }

        return Response.ok().build();
    }

    //region ###--- Pull request ---###

    private void handlePullRequestEvent(String queryContent) throws BadRequestException, StorageException {
        BitbucketPullRequestEvent payload = parsePullRequestPayload(queryContent);

        // Project key and slug are joined and lowercased, so project "PROJ" with slug "My-Repo"
        // becomes "proj/repos/my-repo".
        String repositoryFullName = (payload.pullRequest.getTargetProjectKey() + "/repos/" +
                payload.pullRequest.getTargetRepoSlug()).toLowerCase();
        String actorName = null;
        if (payload.actor != null) {
            // the actor may be missing from the payload
            actorName = payload.actor.name;
        }
        // A null actor name is passed on when the payload has no actor.
        scheduleMergeRequestUpdateTriggers(
                repositoryFullName, payload.pullRequest.getId(), BitbucketServerMergeRequestUpdateTrigger.class,
                actorName);
    }

    private void handleDeletePullRequestEvent(String queryContent) throws BadRequestException, StorageException {
        BitbucketPullRequestEvent payload = parsePullRequestPayload(queryContent);
        String repositoryFullName = (payload.pullRequest.getTargetProjectKey() + "/repos/" +
                payload.pullRequest.getTargetRepoSlug()).toLowerCase();
        MergeRequestIdentifier mergeRequestIdentifier = new MergeRequestIdentifier(repositoryFullName,
                payload.pullRequest.getId());
        // Deletion only removes the indexed merge request; no update is scheduled for it.
        deleteMergeRequestsFromIndex(mergeRequestIdentifier);
    }


    /**
     * Shared by the update and delete handlers so both map parse failures to the same 400.
     */
    private static BitbucketPullRequestEvent parsePullRequestPayload(String payloadString) {
        try {
            return JsonUtils.deserializeFromJson(payloadString,
                    BitbucketPullRequestEvent.class);
        } catch (SolmeRioException e) {
            throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
        }
    }

    /**
     * Jackson fills the private fields directly through their annotations; no setters or
     * constructor are involved.
     */
    private static class BitbucketPullRequestEvent {

        @JsonProperty("pullRequest")
        private BitbucketServerPullRequest.PullRequest pullRequest;
        @JsonProperty("actor")
        private BitBucketActor actor;
    }

    //endregion

    //region ###--- Push event ---###

    private void handleRepoPushEvent(String queryContent) throws BadRequestException, StorageException {
        BitbucketPushEvent payload;
        try {
            payload = JsonUtils.deserializeFromJson(queryContent, BitbucketPushEvent.class);
        } catch (
                SolmeRioException e) {
            throw new BadRequestException("Invalid payload: " + e.getMessage(), e);
        }

        String repositoryFullName = (payload.repository.getProjectKey() + "/repos/" +
                payload.repository.getSlug()).toLowerCase();
        String actorName = null;
        if (payload.actor != null) {
            // the actor may be missing from the payload
            actorName = payload.actor.name;
        }

        // One scheduling call per changed ref, each carrying that ref's id as the extra job
        // parameter, before the repository-wide scheduling below.
        for (PushChangeDetails change : payload.changes) {
            scheduleMergeRequestUpdateTriggersForAllPullRequests(repositoryFullName, change.refId, actorName);
        }

        RepositoryUpdateUtils.extractAndScheduleAffectedTriggers(repositoryFullName, getIndexLayer(), null);
    }


    private void scheduleMergeRequestUpdateTriggersForAllPullRequests(
            String repositoryName, String extraJobParameter, @Nullable String webhookActor)
            throws StorageException {
        // Called once per changed ref from the push handler, passing the repository name in both
        // name positions and Long.MIN_VALUE where a single pull request id goes elsewhere, with
        // the ref id as the extra job parameter.
        scheduleMergeRequestUpdateTriggers(repositoryName, repositoryName, Long.MIN_VALUE, extraJobParameter,
                BitbucketServerMergeRequestUpdateTrigger.class, webhookActor);
    }

    private static class BitbucketPushEvent {

        @JsonProperty("repository")
        private BitbucketInstallationRepositories.InstallationRepository repository;
        @JsonProperty("changes")
        private PushChangeDetails[] changes;
        @JsonProperty("actor")
        private BitBucketActor actor;
    }

    private static class PushChangeDetails {

        /**
         * Only the ref id of each change is read by the push handler.
         */
        @JsonProperty("refId")
        private String refId;
    }

    //endregion

    private static class BitBucketActor {

        @JsonProperty("name")
        private String name;
        @JsonProperty("emailAddress")
        private String emailAddress;
        @JsonProperty("displayName")
        private String displayName;
        @JsonProperty("slug")
        private String slug;
    }

    @Override
    protected ERepositoryConnector getRepositoryConnectorType() {
        // Tells the base class which connector type this service handles.
        return ERepositoryConnector.BITBUCKET_SERVER;
    }

}
