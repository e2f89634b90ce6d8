/*
 * Implements the cross-project branch endpoints. Each request first narrows the requested project
 * IDs to those the caller may see, and returns an empty result when none remain. It then opens
 * indexes per project through serviceInfo and combines the per-project answers. Branch sets are
 * merged by union, giving live precedence over deleted and deleted over anonymous, and are then
 * sorted and paginated by ProjectBranchesService. For the default branch, one name is picked from
 * the projects' default branches. Recent branches are concatenated and de-duplicated. Every POST
 * variant simply calls its GET counterpart.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.index.user.UserRecentlyViewedBranchesIndex;

import jakarta.ws.rs.Path;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.permissions.PermissionUtils;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Provides branch information across multiple projects.
 */
@Path("api/branches")
public class GlobalBranchesService extends ApiBase implements IGlobalBranchesServiceApi {

	/**
	 * Gets the merged branches of all visible projects, sorted and paginated.
	 */
	@Override
	public BranchesInfo getBranchesGetRequest(List<PublicProjectId> projectIds,
			BranchesServiceRequestOptions branchesServiceRequestOptions) throws StorageException {
		List<? extends IProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), projectIds);
		if (projects.isEmpty()) {
			// Returning early here is required: getBranchesInfo reduces the per-project list and
			// calls get(), which throws on an empty stream.
			return new BranchesInfo();
		}

		String username = getUser().getUsername();
		// Merging happens before sorting and paging, so the offset and limit apply to the combined
		// set; two projects with 10 branches each and a limit of 5 give 5 branches in total, not 5
		// per project.
		BranchesInfo mergedBranchesInfo = getBranchesInfo(projects, username,
				branchesServiceRequestOptions.isOnlyLive());
		return ProjectBranchesService.getSortedAndPaginatedBranchesInfo(mergedBranchesInfo,
				branchesServiceRequestOptions);
	}

	/**
	 * See {@link #getBranchesGetRequest(List, BranchesServiceRequestOptions)} for a
	 * description of this API.
	 */
	@Override
	public BranchesInfo getBranchesPostRequest(List<PublicProjectId> projectIds,
			BranchesServiceRequestOptions branchesServiceRequestOptions) throws StorageException {
		return getBranchesGetRequest(projectIds, branchesServiceRequestOptions);
	}

	/**
	 * Gets the default branch of one of the visible, not deleting projects, or
	 * <code>null</code> if there is none.
	 */
	@Override
	public String getDefaultBranchGetRequest(List<PublicProjectId> projectIds) throws StorageException {
		// An empty list is treated as all primary public projects; only this endpoint expands the
		// empty list itself.
		if (projectIds.isEmpty()) {
			projectIds = getIndexLayer().openProjectIndex().getAllPrimaryPublicProjectIds();
		}
		// Keeps only IDs that resolve to a project which is not being deleted; IDs that cannot be
		// resolved map to false and are dropped.
		projectIds = CollectionUtils.filterWithException(projectIds,
				projectId -> getIndexLayer().openProjectIndex().tryResolveProject(projectId)
						.map(projectInfo -> !projectInfo.isDeleting()).orElse(false));

		List<PublicProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), projectIds);
		if (projects.isEmpty()) {
			// A null return is sent without an entity, which matches the 204 response documented
			// on the interface.
			return null;
		}

		// Each visible project's CommitDescriptorIndex is opened with no access option, and its
		// default branch name is read.
		List<String> defaultBranchNamesList = CollectionUtils.mapWithException(projects,
				project -> serviceInfo.getProjectStorageSystem(project)
						.<CommitDescriptorIndex> openProjectIndex(CommitDescriptorIndex.class, null)
						.getDefaultBranchName());
		// Only one of the collected names is returned, even when the projects have different
		// default branches.
		return CollectionUtils.getAny(defaultBranchNamesList);
	}

	/**
	 * See {@link #getDefaultBranchGetRequest(List)} for a description of this API.
	 */
	@Override
	public String getDefaultBranchPostRequest(List<PublicProjectId> projectIds) throws StorageException {
		return getDefaultBranchGetRequest(projectIds);
	}

	/**
	 * Gets the distinct recent branches of the current user in all visible
	 * projects.
	 */
	@Override
	public List<String> getRecentBranchesGetRequest(List<PublicProjectId> projectIds) throws StorageException {
		// Unlike the default-branch endpoint, this one neither expands an empty list nor filters
		// out projects being deleted before the visibility check.
		List<PublicProjectId> projects = PermissionUtils.getVisibleProjectIds(getGlobalStorageSystem(),
				getPermissions(), projectIds);
		if (projects.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		// Per project, the user's recently viewed branches are combined with the repository
		// status, so the calculation for each project uses that project's own data.
		List<List<String>> recentBranches = CollectionUtils.mapWithException(projects, project -> {
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex = serviceInfo.getProjectStorageSystem(project)
					.openProjectIndex(ProjectRepositoryChangeIndex.class, null);

			UserRecentlyViewedBranchesIndex userRecentlyViewedBranchesIndex = serviceInfo
					.getProjectStorageSystem(project)
					.openProjectIndex(UserRecentlyViewedBranchesIndex.class, null);

			ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
					.getRepositoryStatus();

			return ProjectRecentBranchesService.getRecentBranches(userRecentlyViewedBranchesIndex, repositoryStatus,
					getUser().getUsername());
		});

		// Flattens in project order, and distinct keeps the first occurrence; for example [main,
		// dev] and [dev, fix] become [main, dev, fix].
		return recentBranches.stream().flatMap(Collection::stream).distinct().collect(Collectors.toList());
	}

	/**
	 * See {@link #getRecentBranchesGetRequest(List)} for a description of this API.
	 */
	@Override
	public List<String> getRecentBranchesPostRequest(List<PublicProjectId> projectIds) throws StorageException {
		return getRecentBranchesGetRequest(projectIds);
	}

	private BranchesInfo getBranchesInfo(List<? extends IProjectId> projects, String username,
			boolean isOnlyLive) throws StorageException {
		// Produces one BranchesInfo per visible project, each built with the same username and
		// live-only flag.
		List<BranchesInfo> branchesMap = CollectionUtils.mapWithException(projects, project -> {
			ProjectRepositoryChangeIndex projectRepositoryChangeIndex = serviceInfo.getProjectStorageSystem(project)
					.openProjectIndex(ProjectRepositoryChangeIndex.class, null);
			return ProjectBranchesService.getBranchesInfo(isOnlyLive, projectRepositoryChangeIndex, username);
		});

		// Pairwise reduction; with a single project, that project's info is returned as is and
		// mergeBranchesInfo is never called. get() relies on the caller having rejected an empty
		// project list.
		return branchesMap.stream()
				.reduce(GlobalBranchesService::mergeBranchesInfo).get();
	}

	/**
	 * Combines two projects' branch sets so that each branch name ends up in exactly one category.
	 */
	private static BranchesInfo mergeBranchesInfo(BranchesInfo first,
			BranchesInfo second) {
		Set<String> mergedLiveBranches = CollectionUtils.unionSet(first.getLiveBranches(),
				second.getLiveBranches());
		Set<String> mergedDeletedBranches = CollectionUtils.unionSet(first.getDeletedBranches(),
				second.getDeletedBranches());
		Set<String> mergedAnonymousBranches = CollectionUtils.unionSet(first.getAnonymousBranches(),
				second.getAnonymousBranches());
		// A branch that is live in any project counts as live; for example, "x" live in A and
		// deleted in B stays only in the live set.
		mergedDeletedBranches.removeAll(mergedLiveBranches);
		mergedAnonymousBranches.removeAll(mergedLiveBranches);
		// Anonymous yields to deleted as well: a branch that is anonymous in A and deleted in B
		// ends up only in the deleted set.
		mergedAnonymousBranches.removeAll(mergedDeletedBranches);
		BranchesInfo mergedBranchesInfo = new BranchesInfo();
		// Categories that are empty after the subtraction are not added to the result.
		if (!mergedLiveBranches.isEmpty()) {
			mergedBranchesInfo.addLiveBranches(mergedLiveBranches);
		}
		if (!mergedDeletedBranches.isEmpty()) {
			mergedBranchesInfo.addDeletedBranches(mergedDeletedBranches);
		}
		if (!mergedAnonymousBranches.isEmpty()) {
			mergedBranchesInfo.addAnonymousBranches(mergedAnonymousBranches);
		}
		return mergedBranchesInfo;
	}

}
