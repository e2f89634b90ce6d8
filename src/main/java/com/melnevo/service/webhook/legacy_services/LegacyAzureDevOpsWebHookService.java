/*
 * Keeps the old azure-devops-hook path working as a hidden, login-free legacy endpoint by
 * forwarding each POST, with its already parsed payload, to the current Azure DevOps webhook
 * service and returning that service's response unchanged.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.webhook.AzureDevOpsWebHookService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.LegacyApi;

@Hidden
@LegacyApi
@Path("azure-devops-hook")
public class LegacyAzureDevOpsWebHookService extends ApiBase {
    /**
     * Injected by the JAX-RS runtime and used to get the current service with its own context
     * injections resolved, which a plain constructor call would not do.
     */
    @Context
    private ResourceContext resourceContext;

    @POST
    @Operation(summary = "Handles the incoming requests from Azure DevOps Services and Server.",
            description = "Handles the incoming requests from the Bitbucket on-premise server and processes the " +
                    "request body depending on the event. The events which are handled by the service are " +
                    "'git.push', 'git.pullrequest.created' and 'git.pullrequest.updated'."
    )
    @RequiresNoLogin
    public Response processWebHooks(
            @RequestBody AzureDevOpsWebHookService.WebHookPayload payload
    ) {
        AzureDevOpsWebHookService resource = resourceContext.getResource(AzureDevOpsWebHookService.class);
        // The payload object is passed on as is, so event handling lives only in the delegate.
        return resource.processWebHooks(payload);
    }
}
