package com.melnevo.service.findings;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.container.ResourceContext;
import jakarta.ws.rs.core.Context;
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
 * Provides methods to register custom roslyn findings in Melnevo
 */
@Hidden
@LegacyApi
@Path("custom-roslyn-findings")
public class LegacyCustomRoslynFindingDescriptorCreationService extends ApiBase {

	/** Context paramter to obtain references to other resources. **/
	@Context
	private ResourceContext context;

	/**
	 * Given a Roslyn findings report in the payload, this service creates or updates external finding descriptors,
	 * updates the specified analysis profile by adding the rules from the report to the analysis profile. In addition,
	 * the finding schema of all projects referencing the profile are updated.
	 *
	 * @param analysisProfileName
	 * 		The name of the analysis profile to be updated. It cannot be null.
	 * @param reports
	 * 		Given a Roslyn findings report in the payload, this service creates or updates external finding descriptors,
	 * 		updates the specified analysis profile by adding the rules from the report to the analysis profile. In
	 * 		addition, the finding schema of all projects referencing the profile are updated.
	 * @return a Response with success message
	 */
	@POST
	@Operation(summary = "Create or update external finding descriptors from a Roslyn report.",
			description = "Given a Roslyn findings report in the payload, this service creates or updates external " +
					"finding descriptors, updates the specified analysis profile by adding the rules from the report " +
					"to the analysis profile. In addition, the finding schema of all projects referencing the profile " +
					"are updated.")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES,
							 permissions = EBasicPermission.EDIT,
							 entityQueryParameter = "analysis-profile")
	public Response createCustomRoslynFindingDescriptor(
			@Parameter(description = "The name of the analysis profile to be updated. It cannot be null.",
					required = true)
			@QueryParam("analysis-profile")
			String analysisProfileName,
			@Parameter(description = "Given a Roslyn findings report in the payload, this service creates or updates " +
					"external finding descriptors, updates the specified analysis profile by adding the rules from the " +
					"report to the analysis profile. In addition, the finding schema of all projects referencing the " +
					"profile are updated.")
			@FormDataParam("report")
			List<FormDataBodyPart> reports)
			throws SolmeRioException, ProjectConfigurationException, IOException {
		// The permission check reads the profile name from the "analysis-profile" query parameter,
		// so that name and the @QueryParam name must change together. The work is delegated to the
		// resource obtained from the request context, so that instance is initialized in the
		// current request scope. Any exception it throws propagates out of this method.
		context.getResource(CustomRoslynFindingDescriptorCreationService.class).createCustomRoslynFindingDescriptor(
				analysisProfileName, reports);
		// Reached only when the delegate returns normally. The legacy API expects a plain-text
		// success body rather than the delegate's result.
		return LegacyApiUtils.plainTextSuccess();
	}
}
