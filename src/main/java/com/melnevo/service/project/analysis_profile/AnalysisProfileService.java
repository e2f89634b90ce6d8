/*
 * Provides create, read, update, delete, export and import of analysis profiles held in the global
 * profile index, on top of ConfigurationServiceBase. The overrides supply the index, the element
 * key (the profile name), validation, the listing of visible names, and permission setup and
 * removal for created and deleted profiles. Deletion first gathers project usage through
 * AnalysisProfileInfoService.getProjectsByProfile. It refuses if any project still references the
 * profile, whether or not the caller can see that project. Import deserializes each uploaded part
 * and sends it to create or update depending on whether a profile of that name already exists,
 * checking the matching permission explicitly.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.core.migration.MigrationException;
import com.melnevo.core.migration.MelnevoVersionContainer;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.configuration.EAnalysisProfileVersion;
import com.melnevo.index.configuration.ProjectValidationUtils;
import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.service.permissions.PermissionFilterUtils;
import com.melnevo.service.project.ConfigurationServiceBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.NamedConfigurableObjectBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Analysis profile CRUD service.
 */
@Path("api/analysis-profiles")
public class AnalysisProfileService extends ConfigurationServiceBase<AnalysisProfile> {

	/**
	 * Retrieves the names of all analysis profiles visible to the current user
	 */
	@GET
	@Operation(summary = "Get all analysis profile names",
			description = "Retrieves the names of all analysis profiles visible to the current user.", tags = "Analysis profiles")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return names of analysis profiles visible to current user.")
	public List<String> getAnalysisProfileNames() throws StorageException {
		// Delegates to the overridden listElementNames, which restricts names to profiles visible
		// to the caller.
		return listElementNames();
	}

	/**
	 * Retrieves the analysis profile of the given name
	 */
	@GET
	@Path("{analysisProfileName}")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW,
			entityPathParameter = "analysisProfileName")
	@Operation(summary = "Get analysis profile", description = "Retrieves the analysis profile identified by given name.",
			tags = "Analysis profiles", responses = @ApiResponse(responseCode = "404", description = "Analysis profile with given name does not exist."))
	public AnalysisProfile getAnalysisProfile(@PathParam("analysisProfileName") String analysisProfile) throws StorageException {
		return getElementWithExistsCheck(analysisProfile);
	}

	/**
	 * Returns the profile as a file download tagged with the current analysis profile format
	 * version.
	 */
	@GET
	@Path("{analysisProfileName}/export")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW,
			entityPathParameter = "analysisProfileName")
	@Operation(summary = "Exports the analysis profile",
			description = "Retrieves the analysis profile identified by given name.",
			tags = "Analysis profiles")
	@ApiResponse(responseCode = "404", description = "Analysis profile with given name does not exist.")
	public Response exportAnalysisProfile(@PathParam("analysisProfileName") String analysisProfileName) throws StorageException {
		AnalysisProfile analysisProfile = getElementWithExistsCheck(analysisProfileName);
		// The file name comes from the path parameter with the .tsanalysisprofile suffix appended,
		// e.g. "Default" gives "Default.tsanalysisprofile".
		return MelnevoVersionContainer.toFileDownload(analysisProfile, EAnalysisProfileVersion.CURRENT_VERSION, analysisProfileName + ".tsanalysisprofile");
	}

	/**
	 * Deletes an analysis profile
	 */
	@DELETE
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.DELETE,
			entityPathParameter = "analysisProfileName")
	@Operation(summary = "Delete analysis profile", description = "Deletes the analysis profile identified by the given name from the system",
			tags = "Analysis profiles",
			responses = {
					@ApiResponse(responseCode = "404", description = "Analysis profile identified by the given name does not exist."),
					@ApiResponse(responseCode = "400", description = "Can not delete analysis profile because existing project(s) "
							+ "still reference the profile (you might not be be able to see the project(s) due to lacking permissions).")
			})
	@Path("{analysisProfileName}")
	public void deleteAnalysisProfile(
			@Parameter(description = "Name of the analysis profile to delete") @PathParam("analysisProfileName") String analysisProfileName)
			throws StorageException {
		AnalysisProfile analysisProfile = getElementWithExistsCheck(analysisProfileName);
		// The usage check runs before anything is removed, so a referenced profile keeps both its
		// data and its permissions when the request fails.
		checkAnalysisProfileUnused(analysisProfile);
		deleteElementAndPermissions(analysisProfile);
	}

	/**
	 * Creates a new analysis profile
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES)
	@Operation(summary = "Create analysis profile", description = "Creates a new analysis profile.",
			tags = "Analysis profiles", responses = @ApiResponse(responseCode = "400", description = "Provided analysis profile not consistent."))
	public void createAnalysisProfile(
			@RequestBody(required = true) AnalysisProfile newValue) throws StorageException {
		createElementAndPermissions(newValue);
	}

	/**
	 * Parts are handled one after another. A failure on any part stops the loop, and parts
	 * processed before it stay created or updated.
	 */
	@POST
	@Path("import")
	@Consumes("multipart/form-data")
	@RequiresNoPermission(description = "Requires Create Analysis Profiles or the permission to edit analysis " +
			"profiles when a profile with the same name already exists.")
	@Operation(summary = "Import analysis profile", description = "Imports an analysis profile.", tags = "Analysis profiles")
	@ApiResponse(responseCode = "400", description = "Provided analysis profile not consistent or could not be migrated.")
	public void importAnalysisProfile(@FormDataParam("analysis-profile") @Parameter(required = true, array = @ArraySchema(schema = @Schema(type = "string", format = "binary")))
									  List<FormDataBodyPart> profiles) throws StorageException {
		for (FormDataBodyPart data : profiles) {
			AnalysisProfile analysisProfile;
			try {
				// Format migration problems arrive as MigrationException and are turned into a 400
				// here. Other exceptions pass through unchanged.
				analysisProfile = AnalysisProfileUtils.deserializeAnalysisProfile(data.getEntityAs(byte[].class));
			} catch (MigrationException e) {
				throw new BadRequestException("The analysis profile could not be migrated: " + e.getMessage(), e);
			}
			String analysisProfileName = analysisProfile.getName();
			// The name inside the uploaded file decides whether this is a create or an update. No
			// request parameter plays a part.
			AnalysisProfile existingAnalysisProfile = getElement(analysisProfileName);
			if (existingAnalysisProfile == null) {
				// The endpoint is declared as needing no permission, so the create permission is
				// checked explicitly on this path.
				getPermissions().checkGlobalPermission(EGlobalPermission.CREATE_ANALYSIS_PROFILES);
				createAnalysisProfile(analysisProfile);
			} else {
				checkEditPermission(analysisProfileName);
				// updateAnalysisProfile repeats the edit check on the same name.
				updateAnalysisProfile(analysisProfile);
			}
		}
	}

	private void checkEditPermission(String analysisProfileName) {
		getPermissions().checkBasicPermission(EBasicPermissionScope.ANALYSIS_PROFILES, analysisProfileName, EBasicPermission.EDIT);
	}

	/**
	 * Selects the profile to update by the name inside the request body, since this endpoint has
	 * no path parameter.
	 */
	@PUT
	@RequiresNoPermission(description = "Requires the edit permission on the respective analysis profile.")
	@Operation(summary = "Update analysis profile",
			description = "Updates the analysis profile identified by the given name with the value in the request body.",
			tags = "Analysis profiles")
	public void updateAnalysisProfile(
			@RequestBody(required = true) AnalysisProfile newValue) throws StorageException {
		String analysisProfileName = newValue.getName();
		// The edit permission is checked before the stored profile is read.
		checkEditPermission(analysisProfileName);
		AnalysisProfile analysisProfile = getElement(analysisProfileName);
		updateElement(analysisProfile, newValue);
	}

	@Override
	protected List<String> listElementNames() throws StorageException {
		// Only profiles returned by the visibility filter over the global index are listed, mapped
		// to their names.
		return CollectionUtils.map(
				PermissionFilterUtils.getVisibleAnalysisProfiles(getPermissions(), getIndex()),
				NamedConfigurableObjectBase::getName);
	}

	@Override
	protected String getElementKey(AnalysisProfile element) {
		// Profiles are keyed by name, the same name that createPermissions and deletePermissions
		// use for role assignments.
		return element.getName();
	}

	@Override
	protected AnalysisProfileIndex getIndex() throws StorageException {
		return openGlobalIndex(AnalysisProfileIndex.class);
	}

	@Override
	protected void validateElement(AnalysisProfile analysisProfile) throws StorageException {
		// Validation is delegated to ProjectValidationUtils, together with the global storage
		// system.
		ProjectValidationUtils.validateAnalysisProfile(analysisProfile, serviceInfo.getGlobalStorageSystem());
	}

	private void checkAnalysisProfileUnused(AnalysisProfile profile) throws StorageException {
		// Passes true, so projects that are being reanalyzed also block deletion. Projects that
		// are being deleted are skipped inside the helper and never block it.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = AnalysisProfileInfoService
				.getProjectsByProfile(openGlobalIndex(ProjectIndex.class), getPermissions(), true, serviceInfo.getIndexLayer());

		AnalysisProfileUsageInfoWithProjects usageInfo = projectsByProfile.get(profile.getName());

		// No entry means no counted project configuration names this profile, so deletion may go
		// ahead.
		if (usageInfo == null) {
			return;
		}

		// Visible references are reported first, joined by commas, e.g. "A,B" for projects A and
		// B. The hidden-projects message only appears when no visible project references the
		// profile.
		if (!usageInfo.getReferencedProjects().isEmpty()) {
			throw new BadRequestException("Can not delete profile because the following projects still reference the profile: "
					+ StringUtils.concat(CollectionUtils.map(usageInfo.getReferencedProjects(), ProjectInfo::getName), ","));
		}

		if (usageInfo.areProjectsMissingBecauseOfPermissions()) {
			throw new BadRequestException("Can not delete profile because there are projects referencing the "
					+ "profile, which you are not able to see because of your permissions. Please contact your "
					+ "administrator to resolve this situation.");
		}
	}

	@Override
	protected void createPermissions(AnalysisProfile newElement) throws StorageException {
		// The creating user becomes owner of the profile name in the analysis profile scope.
		getPermissions().createPermissionModifier().makeCurrentUserOwner(EBasicPermissionScope.ANALYSIS_PROFILES,
				newElement.getName());
	}

	@Override
	protected void deletePermissions(AnalysisProfile deletedElement) throws StorageException {
		// Removes the role assignments bound to this profile name in the analysis profile scope.
		getPermissions().createPermissionModifier()
				.removeBasicRoleInstanceAssignments(EBasicPermissionScope.ANALYSIS_PROFILES, deletedElement.getName());
	}

}
