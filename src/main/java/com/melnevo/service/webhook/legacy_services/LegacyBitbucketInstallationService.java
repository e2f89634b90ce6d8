/*
 * Serves the old bitbucket-install path as a hidden, login-free GET that returns the Bitbucket app
 * descriptor built by the current Bitbucket Cloud requests service, looked up through the injected
 * resource context on each call.
 */
package com.melnevo.service.webhook.legacy_services;

import com.melnevo.service.webhook.BitbucketCloudRequestsService;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authentication.RequiresNoLogin;
import org.solmerio.engine.service.api.versioning.LegacyApi;

@Hidden
@LegacyApi
@Path("bitbucket-install")
public class LegacyBitbucketInstallationService extends ApiBase {
    @Context
    private ResourceContext resourceContext;

    @GET
    @Operation(summary = "Handles the installation of the Bitbucket App.",
            description = "Returns the Bitbucket app descriptor that is needed to successfully install the app on the "
                    + "Bitbucket server."
    )
    @RequiresNoLogin
    public BitbucketCloudRequestsService.BitbucketAppDescriptor process() throws StorageException {
        BitbucketCloudRequestsService resource = resourceContext.getResource(BitbucketCloudRequestsService.class);
        // The descriptor object is returned as is, and any StorageException raised while building
        // it propagates unchanged.
        return resource.installBitbucketApp();
    }
}
