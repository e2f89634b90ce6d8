package org.solmerio.engine.service.repository;

import com.melnevo.index.user.UserRecentlyViewedBranchesIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Service for accessing and managing recently visited branches. */
@Path("api/projects/{project}/recent-branches")
public class ProjectRecentBranchesService extends ApiBase {

	/** Maximum number of recently visited branches that are returned. */
	public static final int MAX_RECENT_BRANCHES = 5;

	/** Returns the {@link #MAX_RECENT_BRANCHES} recently visited branches. */
	@GET
	@Operation(summary = "Get recent branches", description = "Returns the recently visited branches.", tags = {
			"Project" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			UserRecentlyViewedBranchesAnalysisStateContributor.class })
	public List<String> getRecentBranches() throws StorageException {
		// Both indexes are needed, the repository index for liveness and the user index for the
		// viewing history.
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(ProjectRepositoryChangeIndex.class,
				null);
		UserRecentlyViewedBranchesIndex userRecentlyViewedBranchesIndex = openProjectIndex(
				UserRecentlyViewedBranchesIndex.class, null);

		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		String currentUser = getUser().getUsername();

		// Applies the same per-user pre-commit visibility as the branches endpoint.
		return getRecentBranches(userRecentlyViewedBranchesIndex, repositoryStatus, currentUser);
	}

	/** Adds the given {@code branchName} to the list of recently viewed branches. */
	@POST
	@Path("{branchName}")
	@Operation(summary = "Mark branch as visited", description = "Adds the given branch to the list of recently viewed branches.")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public void registerVisitedBranch(@PathParam("branchName") String branchName) throws StorageException {
		UserRecentlyViewedBranchesIndex userRecentlyViewedBranchesIndex = openProjectIndex(
				UserRecentlyViewedBranchesIndex.class, null);
		// The name is stored without checking that the branch exists. Unknown or deleted branches
		// are filtered out only when reading.
		userRecentlyViewedBranchesIndex.registerBranchViewed(getUser().getUsername(), branchName);
	}

	/**
	 * Builds up the list of recently viewed branches of the current user that are
	 * still live.
	 *
	 * @param repositoryStatus
	 * 		used to check the liveness of the branches
	 * @return the {@link #MAX_RECENT_BRANCHES} recently visited branches.
	 */
	public static List<String> getRecentBranches(
			UserRecentlyViewedBranchesIndex userRecentlyViewedBranchesIndex,
			ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus,
			String currentUser) throws StorageException {
		// The method reference evaluates getLiveBranches once for the whole stream, not per
		// element. Filtering happens before the limit, so at most MAX_RECENT_BRANCHES (5) live
		// branches are returned in the index's order.
		return userRecentlyViewedBranchesIndex.getRecentBranches(currentUser)
				.stream()
				.filter(ProjectBranchesService.getLiveBranches(repositoryStatus, currentUser)::contains)
				.limit(MAX_RECENT_BRANCHES)
				.collect(Collectors.toList());
	}

}
