/*
 * Looks up one analysis group by name within the analysis profile that a project uses, for a
 * read-only REST endpoint. It reads the project's configuration from the project meta index. It
 * then resolves the named profile from the global profile index, falling back to the profile
 * embedded in the configuration when that lookup yields null. Finally it scans each quality
 * indicator's groups in order and returns the first group whose name equals the request.
 */
package com.melnevo.service.project.analysis_profile;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Returns analysis group info for a given project. */
@Path("api/projects/{project}/configuration/analysis-groups")
public class AnalysisGroupService extends ApiBase {

	/** Get analysis group. */
	@GET
	@Path("{groupName}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get analysis group", description = "Returns the analysis group identified by the provided name from the analysis profile of the given project.",
		responses = {
			@ApiResponse(responseCode = "404", description = "Analysis group could not be found in the project analysis profile.")
		}, tags = "Architecture")
	public AnalysisGroup getAnalysisGroup(
		@Parameter(description = "Name of the requested analysis group.") @PathParam("groupName") String groupName)
			throws StorageException {
		MetaIndex metaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
		AnalysisProfileIndex analysisProfileIndex = openGlobalIndex(AnalysisProfileIndex.class);
		AnalysisProfile analysisProfile = analysisProfileIndex.getValue(projectConfiguration.getAnalysisProfileName());
		if (analysisProfile == null) {
			analysisProfile = projectConfiguration.getEmbeddedProfile();
		}
		// If neither the shared nor the embedded profile exists, the result is a 500, not the 404
		// used below for an unknown group name.
		if (analysisProfile == null) {
			throw new InternalServerErrorException("Could not find the analysis profile of the given project.");
		}
		for (QualityIndicator qualityIndicator : analysisProfile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				// Matching is exact and case-sensitive. Because groupName is the receiver, a group
				// with a null name simply does not match. If two indicators contain the same group
				// name, the group under the earlier indicator is returned.
				if (groupName.equals(group.getName())) {
					return group;
				}
			}
		}
		// Only reached when no indicator holds a matching group, which includes a profile with no
		// indicators at all.
		throw new NotFoundException("Requested group " + groupName + " could not be found in the analysis profile "
				+ analysisProfile.getName() + " configured for the project.");
	}

}
