/*
 * Exposes the old bitbucket-app paths as hidden, login-free legacy endpoints for the Bitbucket
 * Cloud app's installed, uninstalled and web-hook callbacks. Each method fetches the current
 * Bitbucket Cloud requests service from the resource context on every call and forwards its
 * arguments unchanged. Installation bookkeeping, event dispatch and failure handling therefore
 * stay in that one service, and this class holds no state beyond the injected context.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex;
import com.melnevo.service.webhook.BitbucketCloudRequestsService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.shared.client.ServiceCallException;

@Hidden
@LegacyApi
@Path("bitbucket-app")
public class LegacyBitbucketCloudRequestsService extends ApiBase {
    /**
     * Runtime-injected context used to get delegate instances with their injections resolved,
     * rather than constructing them directly.
     */
    @Context
    private ResourceContext resourceContext;

    @POST
    @Path("installed")
    @Operation(summary = "Installs the Bitbucket Cloud app.",
            description = "Handles the incoming request from the Bitbucket cloud for installing the app and adds the " +
                    "installation in the index."
    )
    @RequiresNoLogin
    public Response handleInstallationEvent(
            @RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload
    ) throws SolmeRioException {
        // The installation payload is passed through untouched; the response and any
        // SolmeRioException come straight from the delegate.
        BitbucketCloudRequestsService resource = resourceContext.getResource(BitbucketCloudRequestsService.class);
        return resource.handleInstallationEvent(installationPayload);
    }

    @POST
    @Path("uninstalled")
    @Operation(summary = "Un-installs the Bitbucket Cloud app.",
            description = "Handles the incoming request from the Bitbucket cloud for un-installing the app and " +
                    "removes the installation from the index.")
    @RequiresNoLogin
    public Response handleUninstallationEvent(
            @RequestBody BitbucketCloudInstallationIndex.BitbucketInstallation installationPayload
    ) throws SolmeRioException {
        // Mirrors the installation route, forwarding uninstall callbacks to the delegate's
        // uninstallation handler with the same payload type.
        BitbucketCloudRequestsService resource = resourceContext.getResource(BitbucketCloudRequestsService.class);
        return resource.handleUninstallationEvent(installationPayload);
    }

    @POST
    @Path("web-hook")
    @Operation(summary = "Handles the incoming requests from the Bitbucket Cloud web hooks.",
            description = "Handles the incoming requests from the Bitbucket cloud web hooks and " +
                    "processes the request body depending on the event. The events which are handled by the service " +
                    "are 'repo:push', 'pullrequest:created', 'pullrequest:updated' and 'pullrequest:fulfilled'."
    )
    @RequiresNoLogin
    public Response processWebHookEvent(
            @HeaderParam("X-Event-Key") String eventKey,
            @Context HttpHeaders headers,
            @RequestBody byte[] payload
    ) throws SolmeRioException, ServiceCallException {
        // The body stays as raw bytes here, so nothing is parsed before the delegate receives the
        // event key, the full header set and the body; ServiceCallException from the delegate
        // propagates unchanged.
        BitbucketCloudRequestsService resource = resourceContext.getResource(BitbucketCloudRequestsService.class);
        return resource.processWebHookEvent(eventKey, headers, payload);
    }
}
