/*
 * Keeps the old github-hook path working as a hidden, login-free legacy POST endpoint that accepts
 * JSON. It collects the event name, signature and installation target id headers together with the
 * raw body, then hands all four unchanged to the current GitHub application webhook service,
 * fetched from the resource context on each call, and returns its response.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.webhook.GitHubApplicationWebHookService;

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

@Hidden
@LegacyApi
@Path("github-hook")
public class LegacyGitHubApplicationWebHookService extends ApiBase {
    /**
     * Runtime-injected context used to get the delegate with its injections resolved instead of
     * constructing it.
     */
    @Context
    private ResourceContext resourceContext;

    @POST
    @Operation(summary = "Handles the incoming requests from the GitHub app.",
            description = "Handles the incoming requests from the GitHub app and processes the " +
                    "request body depending on the event. The events which are handled by the service are " +
                    "'ping', 'installation', 'pull_request' and 'push'."
    )
    @Consumes(MediaType.APPLICATION_JSON)
    @RequiresNoLogin
    public Response processWebHook(
            @HeaderParam("X-GitHub-Event") String event,
            @HeaderParam("X-Hub-Signature") String signature,
            @HeaderParam("X-GitHub-Hook-Installation-Target-ID") String appId,
            @RequestBody byte[] requestBody
    ) throws StorageException {
        GitHubApplicationWebHookService resource = resourceContext.getResource(GitHubApplicationWebHookService.class);
        // The body is kept as raw bytes so the delegate receives it exactly as sent along with the
        // signature header; any header may be null here and is passed on that way.
        return resource.processWebHook(event, signature, appId, requestBody);
    }
}
