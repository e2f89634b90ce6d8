/*
 * Keeps the old gitlab-hook path working as a hidden, login-free legacy POST endpoint that accepts
 * JSON. It forwards the X-Gitlab-Event header and the raw body to the current GitLab webhook
 * service, fetched through the resource context on each call, and returns that service's response
 * unchanged.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.webhook.GitLabWebHookService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.LegacyApi;

@Path("gitlab-hook")
@Hidden
@LegacyApi
public class LegacyGitLabWebHookService extends ApiBase {

    /**
     * Runtime-injected context used to get the delegate with its injections resolved.
     */
    @Context
    private ResourceContext resourceContext;

    @POST
    @Operation(summary = "Handles the incoming requests from the GitLab server.",
            description = "Handles the incoming requests from the GitLab server and processes the request body " +
                    "depending on the event. The events which are handled by the service are 'Push Hook' and " +
                    "'Merge Request Hook'."
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresNoLogin
    public Response processWebHook(
            @HeaderParam("X-Gitlab-Event") String event,
            @RequestBody byte[] requestBody
    ) throws StorageException {
        GitLabWebHookService resource = resourceContext.getResource(GitLabWebHookService.class);
        // Nothing is checked or parsed here; a missing event header or bad body is left to the
        // delegate, and StorageException propagates unchanged.
        return resource.processWebHook(event, requestBody);
    }

}
