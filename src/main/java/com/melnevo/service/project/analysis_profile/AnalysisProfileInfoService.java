/*
 * Reports which projects use each analysis profile, limited to what the caller may see. Both
 * endpoints rely on the static getProjectsByProfile. It opens each listed project's meta index,
 * reads the profile name in its configuration and groups projects under that name. When the caller
 * lacks view permission on a project, it sets a flag instead of listing the project. The list
 * endpoint merges that map with the profiles the caller can see. The single-profile endpoint
 * attaches one profile's entry to the profile itself. The profile CRUD service calls the same
 * helper before a deletion.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.service.AnalysisProfileUsageInfoWithProjects;
import com.melnevo.index.configuration.service.AnalysisProfileWithProjects;
import com.melnevo.service.permissions.PermissionFilterUtils;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresBasicPermission;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.permissions.roles.EBasicPermission;
import org.solmerio.engine.service.permissions.roles.EBasicPermissionScope;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Information about {@link AnalysisProfile} used by the server
 */
@Path("api/analysis-profiles")
public class AnalysisProfileInfoService extends ApiBase {

	/** Get analysis profile usage info. */
	@GET
	@Operation(summary = "Get analysis profile usage",
			description = "Returns a list of AnalysisProfileUsageInfoWithProjects indicating the list of referenced projects for each analysis profile")
	@RequiresNoPermission(description = "No permissions needed, as the service will only return names of analysis profiles visible to current user.")
	@Path("with-referenced-projects")
	public List<AnalysisProfileUsageInfoWithProjects> getAnalysisProfileUsageInfo() throws StorageException {
		// Passing false leaves out projects that are being reanalyzed, so a profile used only by
		// such projects appears here with an empty list.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = getProjectsByProfile(
				getIndexLayer().openProjectIndex(), getPermissions(), false, serviceInfo.getIndexLayer());
		List<AnalysisProfile> visibleAnalysisProfiles = PermissionFilterUtils
				.getVisibleAnalysisProfiles(getPermissions(), getIndexLayer().openAnalysisProfileIndex());

		List<AnalysisProfileUsageInfoWithProjects> result = new ArrayList<>();
		// Iterating the visible profiles rather than the map drops usage entries for hidden
		// profiles and for names stored in project configurations that match no visible profile.
		for (AnalysisProfile analysisProfile : visibleAnalysisProfiles) {
			String profileName = analysisProfile.getName();
			if (projectsByProfile.containsKey(profileName)) {
				result.add(projectsByProfile.get(profileName));
			} else {
				// A profile that no counted project references gets an empty, mutable list and a
				// cleared permission flag.
				result.add(new AnalysisProfileUsageInfoWithProjects(profileName, new ArrayList<>(), false));
			}
		}

		return result;
	}

	/** Get an analysis profile with the list of referencing projects. */
	@GET
	@Operation(summary = "Get analysis profile with referencing projects",
			description = "Returns an analysis profile annotated with the list of projects using the profile")
	@RequiresBasicPermission(scope = EBasicPermissionScope.ANALYSIS_PROFILES, permissions = EBasicPermission.VIEW,
			entityPathParameter = "analysisProfileName")
	@Path("{analysisProfileName}/with-referenced-projects")
	public AnalysisProfileWithProjects getAnalysisProfileWithProjects(
			@PathParam("analysisProfileName") String analysisProfileName) throws StorageException {
		// A null result means no profile of this name exists, and it becomes a 404 before any
		// project index is opened.
		AnalysisProfile analysisProfile = getIndexLayer().openAnalysisProfileIndex().getValue(analysisProfileName);

		if (analysisProfile == null) {
			throw new NotFoundException("Profile '" + analysisProfileName + "' not found.");
		}

		// Unlike the list endpoint, this passes true, so projects being reanalyzed count as users
		// of the profile.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsByProfile = getProjectsByProfile(
				getIndexLayer().openProjectIndex(), getPermissions(), true, serviceInfo.getIndexLayer());

		// The map is keyed by the stored profile's own name, not by the path parameter.
		String profileName = analysisProfile.getName();

		// These defaults apply when no counted project references the profile: an empty, immutable
		// collection and no missing-projects flag.
		Collection<ProjectInfo> referencedProjects = Collections.emptySet();
		boolean projectsMissingBecauseOfPermissions = false;
		if (projectsByProfile.containsKey(profileName)) {
			AnalysisProfileUsageInfoWithProjects analysisProfileUsageInfoWithProjects = projectsByProfile.get(profileName);
			referencedProjects = analysisProfileUsageInfoWithProjects.getReferencedProjects();
			projectsMissingBecauseOfPermissions = analysisProfileUsageInfoWithProjects.areProjectsMissingBecauseOfPermissions();
		}

		return new AnalysisProfileWithProjects(analysisProfile, referencedProjects, projectsMissingBecauseOfPermissions);
	}

	/**
	 * Returns a map that contains for every profile a list of projects that are referencing it. The list of projects is restricted to
	 * projects the currently logged in user has permission to see.
	 *
	 * @param projectIndex       the project index
	 * @param permissions        the permissions
	 * @param includeReanalyzing iff true, projects that are currently being re-analyzed are also included in the result.
	 * @param indexLayer         the index layer
	 * @return a map from profile names to project info
	 */
	public static Map<String, AnalysisProfileUsageInfoWithProjects> getProjectsByProfile(ProjectIndex projectIndex,
																						 ServicePermissions permissions, boolean includeReanalyzing, IndexLayer indexLayer)
			throws StorageException {
		// Keyed by whatever profile name each project's configuration stores, which need not match
		// an existing profile.
		Map<String, AnalysisProfileUsageInfoWithProjects> projectsUsingProfile = new HashMap<>();

		List<ProjectInfo> projectInfos = projectIndex.getAllProjectInfos();
		// projectIds is built position by position from projectInfos, so the same index i reads
		// matching entries from both lists below.
		List<PublicProjectId> projectIds = CollectionUtils.map(projectInfos, ProjectInfo::getPrimaryPublicId);
		for (int i = 0; i < projectIds.size(); i++) {
			ProjectInfo projectInfo = projectInfos.get(i);
			if (projectInfo.isDeleting()) {
				// avoid opening the meta index
				continue;
			}
			// Example: with includeReanalyzing false, a reanalyzing project is skipped entirely,
			// so it neither adds itself to a list nor sets the permission flag. With true it is
			// handled like any other project.
			if (!projectInfo.isReanalyzing() || includeReanalyzing) {
				ProjectStorageSystem projectStorageSystem = indexLayer.openProjectStorageSystem(projectIds.get(i));
				// A storage failure while opening any project's index propagates as
				// StorageException and aborts the whole computation.
				MetaIndex metaIndex = projectStorageSystem.openProjectIndex(MetaIndex.class, null);

				ProjectConfiguration projectConfiguration = metaIndex.getValue(ProjectConfiguration.class);
				// The entry is created before the permission check. A profile used only by
				// projects the caller cannot see therefore still gets an entry, with an empty list
				// and the flag set.
				AnalysisProfileUsageInfoWithProjects analysisProfileUsageInfoWithProjects = projectsUsingProfile
						.computeIfAbsent(projectConfiguration.getAnalysisProfileName(),
								(analysisProfileName) -> new AnalysisProfileUsageInfoWithProjects(analysisProfileName,
										new ArrayList<>(), false));

				// Hidden projects are never added to the list. They only set the flag, so callers
				// learn that usages exist without learning which projects they are.
				if (!permissions.userHasProjectPermission(projectInfo.getInternalId(), EProjectPermission.VIEW)) {
					analysisProfileUsageInfoWithProjects.setProjectsMissingBecauseOfPermissions(true);
				} else {
					analysisProfileUsageInfoWithProjects.getReferencedProjects().add(projectInfo);
				}
			}
		}
		return projectsUsingProfile;
	}
}
