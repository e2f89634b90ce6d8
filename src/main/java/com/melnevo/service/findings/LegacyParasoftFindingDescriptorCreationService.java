/*
 * Accepts a multipart upload of one or more Parasoft report parts on an older path. It forwards
 * the analysis profile name and the parts unchanged to ParasoftFindingDescriptorCreationService,
 * which it obtains from the injected ResourceContext. Access requires edit permission on the
 * analysis profile named by the analysis-profile query parameter. Once the delegate returns
 * without throwing, a plain-text success response is built, and any exception from the delegate
 * propagates out of the method.
 */
package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.util.LegacyApiUtils;
import org.solmerio.engine.service.api.versioning.LegacyApi;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Legacy interface for {@link ParasoftFindingDescriptorCreationService}
 *
 * Returns plain text after success.
 */
@Hidden
@LegacyApi
@Path("custom-parasoft-findings")
public class LegacyParasoftFindingDescriptorCreationService extends ApiBase {

    /**
     * Injected per request by JAX-RS, and used in this class only to obtain the Parasoft creation
     * service.
     */
    @Context
    private ResourceContext context;

    /**
     * The permission check names the same analysis-profile query parameter that is forwarded, so
     * the profile that is checked is the profile that gets updated.
     */
    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Operation(summary = "Create or update external finding descriptors from a Parasoft report.",
            description = "Given a Parasoft C/C++test findings report in the payload, this service " +
                    "creates or updates external finding descriptors, updates the specified analysis profile by " +
                    "adding the rules from the report to the analysis profile. In addition, the finding schema of " +
                    "all projects referencing the profile are updated.")
    @RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES,
            permissions = EBasicPermission.EDIT,
            entityQueryParameter = "analysis-profile")
    public Response createCustomRoslynFindingDescriptor(
            @Parameter(description = "The name of the analysis profile to be updated. It cannot be null.",
                    required = true)
            @QueryParam("analysis-profile") String analysisProfileName,

            @Parameter(description = ParasoftFindingDescriptorCreationService.DESCRIPTION)
            @FormDataParam("report") List<FormDataBodyPart> reports)
            throws SolmeRioException, ProjectConfigurationException, IOException {

        // Obtained through the context on each call rather than constructed directly.
        ParasoftFindingDescriptorCreationService service =
                context.getResource(ParasoftFindingDescriptorCreationService.class);

        // Parsing and all profile updates happen in the delegate, and the reports list is not read
        // here.
        service.createParasoftFindingDescriptor(analysisProfileName, reports);

        // Only reached when the delegate call completes, because every failure leaves the method
        // as an exception.
        return LegacyApiUtils.plainTextSuccess();
    }
}
