/*
 * Serves a project-scoped REST endpoint that runs an issue query, attaches a test-gap summary to
 * each matching issue, and returns either one page of results or a downloadable export. The query
 * endpoint chooses between two orders of work. When a TGA filter is active or the sort field is a
 * TGA field, every matching issue is augmented first so that filtering and sorting can see the
 * summaries. Otherwise the issues are filtered and paginated first and only that page is
 * augmented. Augmentation preloads one issue-mapping cache for all requested IDs, then builds each
 * summary in a parallel stream that shares that cache.
 */
package com.melnevo.service.issues;

import com.melnevo.core.options.BaseUrlOption;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.service.testgap.MelnevoIssueWithTgaInfo;
import com.melnevo.service.testgap.TgaSummary;
import com.melnevo.service.testgap.UserResolvedMelnevoIssueWithTgaInfo;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.handler.MelnevoServiceInfo;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;

/** An issue query endpoint for TGA data. */
@Path("api/projects/{project}/issue-query/with-tga")
public class TgaIssueQueryService extends QueryServiceBase {

	/** The valid sort field options for sorting issues by TGA data. */
	private static final Set<String> TGA_SORT_FIELDS = Set.of("changed-methods-count", "test-gap-ratio", "number-of-test-gaps");

	/**
	 * Returns three things: a total count, the current page of issues with user aliases resolved,
	 * and the next start index taken from the pagination options.
	 */
	@GET
	@Operation(summary = "Perform issue query with TGA-related data", description = "Retrieves the size and list of issues for the query.", tags = {"Issues",
			"Test Gap Analysis"}, responses = @ApiResponse(responseCode = "400", content = @Content(mediaType = "application/json", schema = @Schema(implementation = QueryServiceBase.QueryParserFailure.class)), description = "Could not process query."))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public IssueQueryResult performIssueTgaQuery(
			@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam("query") String query,
			@Parameter(description = "TGA filter") @QueryParam("tga-filter") EIssueTgaFilterOption tgaFilter,
			@BeanParam SortAndPaginationOptions parameters,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters
	) throws StorageException {

		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);

		List<MelnevoIssue> issues = performIssueQuery(query, issueHistoryIndex);
		// Starts as the raw query size and is overwritten on the TGA path, so the total reflects
		// the TGA filter. For example, 50 matches of which 12 have test gaps under
		// ONLY_WITH_TEST_GAPS give a total of 12, even with a page size of 10.
		int actualResultSize = issues.size();

		List<MelnevoIssueWithTgaInfo> issuesWithTga;
		// Augmenting every issue costs one TGA request per mapped issue in the whole query result.
		// The cheaper branch is taken whenever neither TGA sorting nor TGA filtering needs all the
		// summaries.
		if (needsTgaSummaryForAllIssues(tgaFilter, parameters)) {
			issuesWithTga = augmentWithTgaData(issues, issueTgaParameters, coverageSourceParameters);
			List<MelnevoIssueWithTgaInfo> issuesAfterTgaFilter = applyTgaFilter(issuesWithTga, tgaFilter);
			actualResultSize = issuesAfterTgaFilter.size();
			// Sorting and pagination run after the TGA filter, so sorting by a TGA field compares
			// summaries that are already computed.
			issuesWithTga = IssueFilterUtils.applyFiltersAndPagination(issuesAfterTgaFilter, parameters, issueHistoryIndex.getDescriber());
		} else {
			// Only the resulting page is augmented, so TGA work scales with the page size. The
			// total stays the raw query size here.
			List<MelnevoIssue> issuesAfterFilterAndPagination = IssueFilterUtils.applyFiltersAndPagination(issues, parameters, issueHistoryIndex.getDescriber());
			issuesWithTga = augmentWithTgaData(issuesAfterFilterAndPagination, issueTgaParameters, coverageSourceParameters);
		}

		// The alias lookup is built against global storage and converts each augmented issue into
		// the user-resolved form used in the response.
		MelnevoUserAliasResolver resolver = new MelnevoUserAliasResolver(UserAliasLookup.createInstance(getGlobalStorageSystem()));
		List<UserResolvedMelnevoIssueWithTgaInfo> userResolvedIssues = resolver.resolveIssuesWithTga(issuesWithTga);

		return IssueQueryResult.ofIssuesWithTga(actualResultSize, userResolvedIssues, parameters.getNextStartIndex());
	}

	/**
	 * Checks whether we need the TGA summary for all ({@code true}) or only for the paginated ({@code false}) subset
	 * of issues.
	 */
	private static boolean needsTgaSummaryForAllIssues(EIssueTgaFilterOption tgaFilter, SortAndPaginationOptions parameters) {
		// Each link is null-checked, so missing pagination options, sort options or sort field
		// simply mean "no TGA sort".
		boolean sortAndPaginateOptionsAvailable = parameters != null
				&& parameters.getSortOptions() != null && parameters.getSortOptions().getSortBy() != null;
		boolean tgaFilterActive = EIssueTgaFilterOption.ONLY_WITH_CHANGES == tgaFilter
				|| EIssueTgaFilterOption.ONLY_WITH_TEST_GAPS == tgaFilter;
		// Because && binds tighter than ||, this reads as (sorted by a TGA field) or (TGA filter
		// active). For example, sortBy "test-gap-ratio" with no filter gives true. A non-TGA sort
		// field with ONLY_WITH_CHANGES also gives true. Any other filter value, including null,
		// with a non-TGA sort gives false.
		return sortAndPaginateOptionsAvailable && TGA_SORT_FIELDS.contains(parameters.getSortOptions().getSortBy())
				|| tgaFilterActive;
	}

	/**
	 * Fetches and augments the list of {@link MelnevoIssue}s with TGA-related data.
	 *
	 * @throws StorageException Thrown when the index mapping the issues to methods caches cannot be loaded.
	 */
	private List<MelnevoIssueWithTgaInfo> augmentWithTgaData(
			List<MelnevoIssue> issues,
			IssueTgaParameters issueTgaParameters,
			CoverageSourceQueryParameters coverageSourceQueryParameters
	) throws StorageException {
		// All IDs are collected up front so the mapping cache is loaded once, before the parallel
		// per-issue work reads from it.
		List<MelnevoIssue.MelnevoIssueId> issueIds = issues.stream().map(MelnevoIssue::getId).collect(Collectors.toList());
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils.createAndPreloadIssueMappingCache(
				serviceInfo, issueIds);

		// A single wrapper is created here and shared by every parallel task, instead of one per
		// issue.
		MelnevoServiceInfo melnevoServiceInfo = new MelnevoServiceInfo(serviceInfo);

		// collect(toList) on a parallel stream over a List keeps encounter order, so the output
		// lines up with the input order that the earlier pagination produced.
		return issues.parallelStream()
				.map((MelnevoIssue issue) -> augmentWithTgaData(issueTgaParameters, coverageSourceQueryParameters, mappingIndexCache, issue, melnevoServiceInfo))
				.collect(Collectors.toList());
	}

	/**
	 * Runs inside a stream lambda, which cannot throw the checked StorageException, so storage
	 * failures are rethrown as a 500 response.
	 */
	private static @NonNull MelnevoIssueWithTgaInfo augmentWithTgaData(IssueTgaParameters issueTgaParameters, CoverageSourceQueryParameters coverageSourceQueryParameters, RepositoryCommitIssueMappingIndexCache mappingIndexCache, MelnevoIssue issue, MelnevoServiceInfo serviceInfo) {
		try {
			// An issue with no mapping entry gets a summary over an empty counter set, and no TGA
			// request is made for it. Such an issue has zero changed methods, so ONLY_WITH_CHANGES
			// drops it.
			if (mappingIndexCache.getValue(issue.getId()) == null) {
				TgaSummary tgaSummary = new TgaSummary(new CounterSet<>());
				return new MelnevoIssueWithTgaInfo(issue, tgaSummary);
			} else {
				TgaIssueRequest request = TgaIssueRequest
						.createRequest(issue.getId(), coverageSourceQueryParameters, issueTgaParameters, serviceInfo, mappingIndexCache);
				AssessedTgaData assessedData = request.fetchAndAssessData();
				// The assessed data is reduced to a count per test-gap state, and the summary
				// derives its figures from these counts.
				CounterSet<ETestGapState> states = TgaAggregationUtils.countStates(assessedData);

				TgaSummary tgaSummary = new TgaSummary(states);
				return new MelnevoIssueWithTgaInfo(issue, tgaSummary);
			}
		} catch (StorageException e) {
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Applies the given TGA filter option to the list of issues, i.e. removes all issues according to the selected
	 * filter option.
	 */
	private static List<MelnevoIssueWithTgaInfo> applyTgaFilter(
			List<MelnevoIssueWithTgaInfo> issuesWithTga,
			EIssueTgaFilterOption tgaFilter
	) {
		// Keeps each issue that isFilteredOut rejects. Any filter value other than the two checked
		// options keeps every issue.
		return CollectionUtils.filter(issuesWithTga, issue -> !isFilteredOut(tgaFilter, issue.getTgaSummary()));
	}

	/** Checks whether the given {@link MelnevoIssueWithTgaInfo TGA-extended issue} should be filtered out. */
	private static boolean isFilteredOut(EIssueTgaFilterOption tgaFilter, TgaSummary tgaSummary) {
		boolean isIssueWithoutChanges = tgaSummary.getNumberOfChangedMethods() == 0;
		boolean isIssueWithoutTestGaps = tgaSummary.getTestGapRatio() == 0.0d;
		// For example, under ONLY_WITH_CHANGES an issue with 0 changed methods is dropped. Under
		// ONLY_WITH_TEST_GAPS an issue whose ratio is exactly 0.0 is dropped, while a ratio of
		// 0.01 is kept.
		return EIssueTgaFilterOption.ONLY_WITH_CHANGES == tgaFilter && isIssueWithoutChanges
				|| EIssueTgaFilterOption.ONLY_WITH_TEST_GAPS == tgaFilter && isIssueWithoutTestGaps;
	}

	/**
	 * Download the issue list returned by executing the given query and applying the given filters and sorting.
	 */
	@GET
	@Path("export/{format}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Export issues", description = "Export issues for the element with the provided uniform path in the given format.", tags = {"Issues",
			"Test Gap Analysis"}, responses = @ApiResponse(responseCode = "400", description = "The query is invalid."))
	public Response getIssuesExport(@BeanParam IssuesExportRequestOption requestOption) throws StorageException {
		// Unlike the query endpoint, the export always augments every matching issue before
		// filtering and pagination, whatever the sort field is.
		List<MelnevoIssueWithTgaInfo> issues =
				performIssueQueryWithTga(requestOption.getIssueQuery(),
						requestOption.getTgaFilter(),
						requestOption.getParameters(),
						requestOption.getTgaParameters(),
						requestOption.getCoverageSourceQueryParameters()
				);

		// The export format receives the server base URL from global storage and the project's
		// primary public ID, alongside the issue list.
		return requestOption.getExportFormat().createIssuesExportDownload(issues, BaseUrlOption.getBaseUrl(getGlobalStorageSystem()),
				serviceInfo.getPrimaryPublicId());
	}

	/** Performs the issue query and augments each issue with TGA data. */
	private List<MelnevoIssueWithTgaInfo> performIssueQueryWithTga(
			String query,
			EIssueTgaFilterOption tgaFilter,
			SortAndPaginationOptions parameters,
			IssueTgaParameters issueTgaParameters,
			CoverageSourceQueryParameters coverageSourceQueryParameters
	) throws StorageException {
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		List<MelnevoIssue> issues = performIssueQuery(query, issueHistoryIndex);
		// The order mirrors the TGA branch of the query endpoint: augment all issues, apply the
		// TGA filter, then sort, filter and paginate.
		List<MelnevoIssueWithTgaInfo> issuesWithTga = augmentWithTgaData(issues, issueTgaParameters, coverageSourceQueryParameters);
		List<MelnevoIssueWithTgaInfo> issueWithTgaInfos = applyTgaFilter(issuesWithTga, tgaFilter);
		return IssueFilterUtils.applyFiltersAndPagination(issueWithTgaInfos, parameters, issueHistoryIndex.getDescriber());
	}

}
