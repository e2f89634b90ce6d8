/*
 * Keeps the old bitbucket-server-hook path alive as a hidden, login-free legacy POST endpoint. It
 * takes the X-Event-Key header and the raw body, looks up the current Bitbucket Server webhook
 * service on each call and forwards both unchanged, returning that service's response.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.webhook.BitbucketServerWebHookService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.LegacyApi;

@Hidden
@LegacyApi
@Path("bitbucket-server-hook")
public class LegacyBitbucketServerWebHookService extends ApiBase {

    /**
     * Runtime-injected context used to get the delegate with its own injections resolved.
     */
    @Context
    private ResourceContext resourceContext;

    @POST
    @Operation(summary = "Handles the incoming requests from the Bitbucket on-premise server.",
            description = "Handles the incoming requests from the Bitbucket on-premise server and processes the " +
                    "request body depending on the event. The events which are handled by the service are " +
                    "'repo:refs_changed', 'pr:opened', 'pr:modified', 'pr:merged', 'pr:declined' and 'pr:deleted'."
    )
    @RequiresNoLogin
    public Response processWebHooks(
            @HeaderParam("X-Event-Key") String event,
            @RequestBody byte[] requestBody
    ) throws StorageException {
        BitbucketServerWebHookService resource = resourceContext.getResource(BitbucketServerWebHookService.class);
        // Event key and body bytes are forwarded exactly as received, so event checks and parsing
        // happen only in the delegate; StorageException passes straight through.
        return resource.processWebHooks(event, requestBody);
    }
}
