/*
 * Serves a project's branch lists over REST, from an older endpoint and from a newer GET/POST
 * endpoint with paging and filters. Both start from the repository status of
 * ProjectRepositoryChangeIndex. They keep only the current user's own pre-commit branches and
 * split the rest into live and deleted sets. The newer path also moves anonymous branch names into
 * a separate list. It then either intersects with an explicit name filter, or applies a regex
 * filter, sorts, and cuts one offset window across the concatenated live, deleted and anonymous
 * lists.
 */
package org.solmerio.engine.service.repository;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.user.UserRecentlyViewedBranchesIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.shared.GitRefUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.versioning.PublicApi;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.BranchesInfo;
import org.solmerio.engine.service.shared.data.Legacy64BranchesInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;

/**
 * Service for retrieving Branches related data.
 */
@Path("api/projects/{project}/branches")
public class ProjectBranchesService extends ApiBase {

	/**
	 * Shared by the GET and POST variants of the paginated endpoint so both document the same
	 * behaviour.
	 */
	private static final String GET_BRANCHES_WITH_PAGINATION_DESCRIPTION = """
		Returns the specified range of sorted branches (or all if no range specified), including/excluding deleted/anonymous branches or the sorted filtered branches based on the defined branchesFilter/regexFilter as BranchesInfo.""";

	/**
	 * Returns live and deleted branches for this project.
	 *
	 * @return all branches
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_5_3_0, deprecatedSince = EMelnevoVersion.VERSION_6_5_0)
	@Operation(summary = "Get branches info", description = "Gets the branches info containing a branch alias specific to the requesting user for the precommit branch.", tags = {
			"Project" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public Legacy64BranchesInfo getBranches() throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(ProjectRepositoryChangeIndex.class,
				null);
		UserRecentlyViewedBranchesIndex userRecentlyViewedBranchesIndex = openProjectIndex(
				UserRecentlyViewedBranchesIndex.class, null);

		// The username is used both to hide other users' pre-commit branches and to look up this
		// user's recently viewed branches.
		return getBranchesInfo(getUser().getUsername(), projectRepositoryChangeIndex,
				userRecentlyViewedBranchesIndex);
	}

	/**
	 * Return branches info for the get branches endpoint for pre 6.5.0 API
	 * versions.
	 */
	private static Legacy64BranchesInfo getBranchesInfo(String currentUser,
														ProjectRepositoryChangeIndex projectRepositoryChangeIndex,
														UserRecentlyViewedBranchesIndex userRecentlyViewedBranchesIndex)
			throws StorageException {

		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();

		// Every branch name the current user may see, live or deleted; deleted branches are later
		// derived as this set minus the live set.
		Set<String> allBranches = filterPreCommitBranches(repositoryStatus.getBranchNames(), currentUser);

		Set<String> liveBranches = getLiveBranches(repositoryStatus, currentUser);

		// Recent branches keep the order returned by the index, drop any branch that is no longer
		// live, and stop after ProjectRecentBranchesService.MAX_RECENT_BRANCHES (5) entries.
		List<String> recentBranches = userRecentlyViewedBranchesIndex.getRecentBranches(currentUser).stream()
				.filter(liveBranches::contains).limit(ProjectRecentBranchesService.MAX_RECENT_BRANCHES)
				.collect(Collectors.toList());

		// Live and deleted lists are sorted with NumbersAwareStringComparator, while the recent
		// list keeps its recency order.
		return new Legacy64BranchesInfo(repositoryStatus.getDefaultBranchName(),
				CollectionUtils.sort(liveBranches, NumbersAwareStringComparator.INSTANCE),
				CollectionUtils.sort(CollectionUtils.differenceSet(allBranches, liveBranches),
						NumbersAwareStringComparator.INSTANCE),
				recentBranches);
	}

	/**
	 * Returns live branches, or live, deleted and anonymous branches (based on value
	 * of onlyLive parameter) for this project.
	 *
	 * @return all branches
	 */
	@GET
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
	@Operation(summary = "Get branches", description = GET_BRANCHES_WITH_PAGINATION_DESCRIPTION, tags = { "Project" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	public BranchesInfo getBranchesGetRequest(@BeanParam BranchesServiceRequestOptions branchesServiceRequestOptions)
			throws StorageException {
		// The branch sets are built first and only then narrowed, so offsets and filters always
		// refer to branches visible to this user.
		BranchesInfo branchesInfo = getBranchesInfo(branchesServiceRequestOptions.isOnlyLive(),
				openProjectIndex(ProjectRepositoryChangeIndex.class, null), getUser().getUsername());
		List<String> branchesFilter = branchesServiceRequestOptions.getBranchesFilter();
		// A non-empty exact-name filter takes precedence, and the regex filter and start
		// offset/limit are then ignored entirely.
		if (branchesFilter != null && !branchesFilter.isEmpty()) {
			return getSortedAndFilteredBranchesInfo(branchesInfo, branchesFilter);
		}
		return getSortedAndPaginatedBranchesInfo(branchesInfo, branchesServiceRequestOptions);
	}

	@POST
	@PublicApi(since = EMelnevoVersion.VERSION_6_5_0)
	@Operation(summary = "Get branches", description = GET_BRANCHES_WITH_PAGINATION_DESCRIPTION, tags = { "Project" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public BranchesInfo getBranchesPostRequest(@BeanParam BranchesServiceRequestOptions branchesServiceRequestOptions)
			throws StorageException {
		// Same logic as the GET variant, but this method carries no @Cache annotation, so its
		// responses get no ETag/max-age handling.
		return getBranchesGetRequest(branchesServiceRequestOptions);
	}

	public static BranchesInfo getBranchesInfo(boolean isOnlyLive,
											   ProjectRepositoryChangeIndex projectRepositoryChangeIndex, String currentUser)
			throws StorageException {
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();

		Set<String> allBranches = filterPreCommitBranches(repositoryStatus.getBranchNames(), currentUser);

		Set<String> liveBranches = getLiveBranches(repositoryStatus, currentUser);

		// Filled as a side effect by both getNonAnonymousBranches calls below, so it collects
		// anonymous names from live and deleted branches alike.
		Set<String> anonymousBranches = new HashSet<>();
		Set<String> nonAnonymousLiveBranches = getNonAnonymousBranches(liveBranches, anonymousBranches);
		Set<String> nonAnonymousDeletedBranches = getNonAnonymousBranches(
				CollectionUtils.differenceSet(allBranches, liveBranches), anonymousBranches);

		BranchesInfo branchesInfo = new BranchesInfo();
		branchesInfo.addLiveBranches(nonAnonymousLiveBranches);

		// With onlyLive set, deleted and anonymous branches are computed but left out of the
		// result.
		if (!isOnlyLive) {
			branchesInfo.addDeletedBranches(nonAnonymousDeletedBranches);
			branchesInfo.addAnonymousBranches(anonymousBranches);
		}
		return branchesInfo;
	}

	/**
	 * Liveness is computed against the user-filtered branch set, so another user's pre-commit
	 * branch can never be reported as live.
	 */
	public static Set<String> getLiveBranches(ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus,
			String currentUser) {
		Set<String> allBranches = filterPreCommitBranches(repositoryStatus.getBranchNames(), currentUser);

		// The set returned here is modified in place by the following add/addAll/retainAll calls.
		Set<String> liveBranches = repositoryStatus.getLiveBranchNames();

		// The default branch and the user's own pre-commit branches count as live even when the
		// status does not list them as live.
		liveBranches.add(repositoryStatus.getDefaultBranchName());
		liveBranches.addAll(CollectionUtils.filter(allBranches, PreCommitUtils::isPrecommitBranch));

		// Drops anything not in the visible branch names, e.g. a default branch missing from
		// getBranchNames() or branches that belong to other users.
		liveBranches.retainAll(allBranches);

		return liveBranches;
	}

	/**
	 * Removes all pre-commit branches that don't belong to the current user.
	 */
	private static Set<String> filterPreCommitBranches(Set<String> branches, String currentUser) {
		return CollectionUtils.filterToSet(branches, branch -> {
			if (PreCommitUtils.isPrecommitBranch(branch)) {
				// A pre-commit branch stays only when the user name encoded in it equals the
				// current user exactly; non-pre-commit branches always stay.
				return PreCommitUtils.extractPreCommitUserName(branch).equals(currentUser);
			}
			return true;
		});
	}

	/**
	 * Splits sourceBranches in one pass: anonymous names go into the caller's anonymousBranches
	 * set and everything else into the returned set.
	 */
	private static Set<String> getNonAnonymousBranches(Set<String> sourceBranches, Set<String> anonymousBranches) {
		Set<String> result = new HashSet<>();
		for (String branchName : sourceBranches) {
			if (GitRefUtils.isAnonymousBranchName(branchName)) {
				anonymousBranches.add(branchName);
			} else {
				result.add(branchName);
			}
		}
		return result;
	}

	/**
	 * Returns a response containing only the branches that are contained in the given filter
	 */
	private static BranchesInfo getSortedAndFilteredBranchesInfo(BranchesInfo branchesInfo,
																 List<String> branchesFilter) {

		List<String> liveBranches = branchesInfo.getLiveBranches();
		List<String> deletedBranches = branchesInfo.getDeletedBranches();
		List<String> anonymousBranches = branchesInfo.getAnonymousBranches();

		BranchesInfo filteredBranchesInfo = new BranchesInfo();
		// Matching is by exact name, so filter entries that name no visible branch are silently
		// dropped rather than reported.
		filteredBranchesInfo.addLiveBranches(CollectionUtils.intersectionSet(branchesFilter, liveBranches));
		filteredBranchesInfo.addDeletedBranches(CollectionUtils.intersectionSet(branchesFilter, deletedBranches));
		filteredBranchesInfo.addAnonymousBranches(CollectionUtils.intersectionSet(branchesFilter, anonymousBranches));
		filteredBranchesInfo.sortBranches();
		return filteredBranchesInfo;
	}

	/**
	 * Return filtered and paginated branches info for the get branches with pagination endpoint for 6.5.0+ API
	 * versions.
	 */
	public static BranchesInfo getSortedAndPaginatedBranchesInfo(BranchesInfo branchesInfo,
																 BranchesServiceRequestOptions branchesServiceRequestOptions) {
		Pattern regexFilter = branchesServiceRequestOptions.getRegexFilter();
		// The regex is applied before the offset check, so offsets count positions among matching
		// branches only.
		if (regexFilter != null) {
			branchesInfo = searchBranches(regexFilter, branchesInfo);
		}

		// An offset at or past the end yields an empty result instead of an out-of-range subList.
		if (branchesServiceRequestOptions.getStartOffset() >= branchesInfo.getCurrentBranchesCount()) {
			return new BranchesInfo();
		}

		// Sorting must precede pagination so consecutive pages use a stable order.
		branchesInfo.sortBranches();
		return getPaginatedBranchesInfo(branchesServiceRequestOptions, branchesInfo);
	}

	private static BranchesInfo getPaginatedBranchesInfo(BranchesServiceRequestOptions branchesServiceRequestOptions,
														 BranchesInfo branchesInfo) {
		int endOffset = branchesServiceRequestOptions.getStartOffset() + branchesServiceRequestOptions.getLimit();
		// A limit of 0 means no limit: the window then runs to the end. Example: offset 10, limit
		// 0, 25 branches gives window 10..25.
		if (endOffset > branchesInfo.getCurrentBranchesCount() || branchesServiceRequestOptions.getLimit() == 0) {
			endOffset = branchesInfo.getCurrentBranchesCount();
		}
		int startOffset = branchesServiceRequestOptions.getStartOffset();
		return getPaginatedBranchesInfo(startOffset, endOffset, branchesInfo);
	}

	/**
	 * Returns a response containing only the branches between the start and end offset
	 */
	private static BranchesInfo getPaginatedBranchesInfo(int startOffset, int endOffset, BranchesInfo branchesInfo) {
		List<String> liveBranches = branchesInfo.getLiveBranches();
		List<String> deletedBranches = branchesInfo.getDeletedBranches();
		List<String> anonymousBranches = branchesInfo.getAnonymousBranches();

		BranchesInfo paginatedBranchesInfo = new BranchesInfo();

		// When the window starts inside the live list, it takes up to its end, and the rest of the
		// window restarts at index 0 of the next list.
		if (startOffset < liveBranches.size()) {
			int branchesEndOffset = Math.min(endOffset, liveBranches.size());
			paginatedBranchesInfo.addLiveBranches(liveBranches.subList(startOffset, branchesEndOffset));
			endOffset -= branchesEndOffset;
			// The remaining range continues at the beginning of the deleted branches
			startOffset = 0;
		}

		// A non-zero start means the window began after this list, so both offsets are shifted by
		// its size to become relative to the next list.
		if (startOffset != 0) {
			startOffset -= liveBranches.size();
			endOffset -= liveBranches.size();
		}
		// The check on endOffset stops the deleted list from being read once the window has been
		// used up by live branches.
		if (endOffset > 0 && startOffset < deletedBranches.size()) {

			int deletedBranchesEndOffset = Math.min(endOffset, deletedBranches.size());
			paginatedBranchesInfo.addDeletedBranches(deletedBranches.subList(startOffset, deletedBranchesEndOffset));
			endOffset -= deletedBranchesEndOffset;
			// The remaining range continues at the beginning of the anonymous branches
			startOffset = 0;
		}

		if (startOffset != 0) {
			startOffset -= deletedBranches.size();
			endOffset -= deletedBranches.size();
		}
		if (endOffset > 0 && startOffset < anonymousBranches.size()) {

			int anonymousBranchesEndOffset = Math.min(endOffset, anonymousBranches.size());
			paginatedBranchesInfo
					.addAnonymousBranches(anonymousBranches.subList(startOffset, anonymousBranchesEndOffset));
		}

		return paginatedBranchesInfo;
	}

	private static BranchesInfo searchBranches(Pattern query, BranchesInfo branchesInfo) {
		BranchesInfo matchingBranchesInfo = new BranchesInfo();
		matchingBranchesInfo.addLiveBranches(getFilteredBranches(query, branchesInfo.getLiveBranches()));
		matchingBranchesInfo.addDeletedBranches(getFilteredBranches(query, branchesInfo.getDeletedBranches()));
		matchingBranchesInfo.addAnonymousBranches(getFilteredBranches(query, branchesInfo.getAnonymousBranches()));

		return matchingBranchesInfo;
	}

	/**
	 * Branch names are lower-cased before matching, so a pattern containing upper-case letters
	 * only matches if it is case-insensitive. A pre-commit branch also matches when the pattern
	 * finds a match in the fixed label "my precommit branch".
	 */
	private static Set<String> getFilteredBranches(Pattern query, List<String> branches) {
		return branches.stream()
				.filter(branch -> query.matcher(branch.toLowerCase()).find() || (
						PreCommitUtils.isPrecommitBranch(branch) && query
								.matcher("My precommit branch".toLowerCase()).find()))
				.collect(Collectors.toSet());
	}

}
