/*
 * Serves the search REST endpoints, returning either a paged JSON container or a CSV download
 * built from the same search pipeline. Each request goes through createSearchResult, which stores
 * the project, collects hits from every visible project into the shared searchHits list, narrows
 * them by path, and adds file hits. It then sorts and counts the hits, clamps the requested page
 * and turns that page's hits into results. The instance fields numberOfHits, searchHits and
 * currentPage carry state between these steps. buildCodeSearchTreemapForResults reads searchHits
 * and project, so it only gives meaningful output after createSearchResult has filled them.
 */
package com.melnevo.service.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.service.audit.RegularCodeSearchTreeMapBuilder;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapDimensionQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;
import com.melnevo.service.search.result.FileSearchHit;
import com.melnevo.service.search.result.SearchHitBase;
import com.melnevo.service.search.result.SearchResult;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

@Path("api/search")
public class SearchService extends SearchServiceBase {

	/**
	 * Starts as the sorted hit count and is decremented in collectSearchResultsForCurrentPage for
	 * each hit dropped as null or duplicate; the container receives the decremented value.
	 */
	private int numberOfHits = 0;
	private final List<SearchHitBase> searchHits = new ArrayList<>();
	private int currentPage = 1;

	private static final int DEFAULT_RESULTS_LIMIT_PER_PAGE = 10;
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * A per-page limit of 0 makes the current page hold every hit, which the CSV export relies on.
	 */
	private static final int NO_RESULTS_LIMIT = 0;

	@GET
	@Operation(summary = "Search code, issues, commits", description = "Provides the possibility to search the indexed code base.", tags = {
			"Project", "Issues", "Source Code" })
	@RequiresNoPermission(description = "The service will only search through projects visible to current user.")
	public SearchResultContainer getSearchResults(
			@Parameter(description = "The query string.") @QueryParam("query") String query,
			@Parameter(description = "The project the search should be restricted to.") @QueryParam("project") PublicProjectId project,
			@Parameter(description = "Which page of the search results to return") @QueryParam("page") int page,
			@Parameter(description = "Which page of the search results to return") @QueryParam("limit-per-page") Integer limitPerPage,
			@Parameter(description = "In which sources to search.") @QueryParam("source") Set<SearchQuery.EQueryType> sources,
			@Parameter(description = "The sub-path to use as search scope (optional)") @QueryParam("path") @Nullable UniformPath uniformPath,
			@BeanParam @Nullable TreemapQueryOptions treemapRequestOptions,
			@BeanParam @Nullable TreemapDimensionQueryOptions dimensionParams)
			throws StorageException {

		// The parameter is boxed so that an absent query parameter arrives as null and falls back
		// to 10 per page.
		if (limitPerPage == null) {
			limitPerPage = DEFAULT_RESULTS_LIMIT_PER_PAGE;
		}

		if (sources.isEmpty()) {
			// By default, we search in all sources.
			sources = EnumSet.allOf(SearchQuery.EQueryType.class);
		}

		// With the code root, createSearchResult skips the path filter and file suggestions match
		// any title prefix.
		if (uniformPath == null) {
			uniformPath = UniformPath.codeRoot();
		}

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		return createSearchResult(query, project, page, sources, uniformPath, userAliasLookup, limitPerPage,
				treemapRequestOptions, dimensionParams);
	}

	/**
	 * Runs the search for exactly one source with page 1, no page limit and no treemap options, so
	 * the treemap is always null and every hit of that source reaches the CSV builder, which
	 * chooses columns by the same source.
	 */
	@GET
	@Path("csv")
	@Operation(summary = "Search code, issues, commits", description = "Provides the possibility to search the indexed code base.", tags = {
			"Project", "Issues", "Source Code" })
	@RequiresNoPermission(description = "The service will only search through projects visible to current user.")
	@Produces("text/csv")
	public Response downloadCsv(
			@Parameter(description = "The query string.", required = true) @QueryParam("query") String query,
			@Parameter(description = "In which source to search.", required = true) @QueryParam("source") SearchQuery.EQueryType source,
			@Parameter(description = "The project the search should be restricted to.") @QueryParam("project") PublicProjectId project,
			@Parameter(description = "The sub-path to use as search scope (optional)") @QueryParam("path") @Nullable UniformPath uniformPath)
			throws StorageException {
		if (uniformPath == null) {
			uniformPath = UniformPath.codeRoot();
		}

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		SearchService.SearchResultContainer results = createSearchResult(query, project, 1, Collections.singleton(source),
				uniformPath, userAliasLookup, NO_RESULTS_LIMIT, null, null);

		return SearchResultsCsvBuilder.createCsv(results, source);
	}

	/**
	 * Creates a treemap of the code search hits for the given query.
	 */
	private @Nullable FilteredTreeMapWrapper buildCodeSearchTreemapForResults(String query,
			Set<SearchQuery.EQueryType> sources, @Nullable TreemapQueryOptions treemapRequestOptions,
			@Nullable TreemapDimensionQueryOptions dimensionParams, UniformPath path) {
		// Reads the project field, so it must run after createSearchResult assigns it; a treemap
		// is built only for code searches in one project with both option beans given and an area
		// metric chosen (its index is -1 without the parameter).
		if (sources.contains(SearchQuery.EQueryType.CODE) && project != null && treemapRequestOptions != null
				&& dimensionParams != null && treemapRequestOptions.areaMetricIndex != -1) {
			// Storage or treemap-building failures are logged and end in a null treemap, so the
			// search results are still returned.
			try {
				IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(path,
						getProjectStorageSystem(project), getGlobalStorageSystem(), getUser());

				// Adjusts the request options against the project's metric schema before their
				// metric indexes are passed to the builder.
				treemapRequestOptions.adjustTreemapRequestOptions(
						metricRetrievalStrategy.getMetricDirectorySchema(), false);

				// The builder receives the full filtered and sorted hit list, not only the current
				// page, so the treemap covers all hits.
				RegularCodeSearchTreeMapBuilder codeSearchTreeMapBuilder = new RegularCodeSearchTreeMapBuilder(query,
						metricRetrievalStrategy, HistoryAccessOption.readHead(getDefaultBranchName(project)),
						treemapRequestOptions.areaMetricIndex, treemapRequestOptions.colorMetricIndex,
						treemapRequestOptions.colorMetricDefaultValue, treemapRequestOptions.baseColor, true,
						searchHits);

				FilteredTreeMapWrapper result = codeSearchTreeMapBuilder.getWrapper(path);
				// Lays out the treemap in place for the requested dimensions before the wrapper is
				// returned.
				new MixedTreeMapAlgorithm().layout(result.getTreemap(), dimensionParams.getDimension());

				return result;
			} catch (TreeMapBuilderException | StorageException e) {
				LOGGER.error("Error building treemap for query " + query, e);
			}
		}
		return null;
	}

	/** Creates the search result container for the given query. */
	private SearchResultContainer createSearchResult(String searchQuery, PublicProjectId project, int page,
			Set<SearchQuery.EQueryType> sources, @NonNull UniformPath path, UserAliasLookup userAliasLookup,
			int limitPerPage, @Nullable TreemapQueryOptions treemapRequestOptions,
			@Nullable TreemapDimensionQueryOptions dimensionParams) throws StorageException {
		// An empty query returns zero hits with page and max page 0, without touching any index or
		// setting the project field.
		if (StringUtils.isEmpty(searchQuery)) {
			return new SearchResultContainer(CollectionUtils.emptyList(), null, 0, 0, 0);
		}

		// set project as query will only be in scope of one project if set.
		this.project = project;

		// Appends hits from every visible project to searchHits; the query is parsed with the
		// requested sources.
		fillSearchHits(SearchQuery.parse(searchQuery, sources), userAliasLookup);

		// The path scope applies only to CODE hits, keeping those whose source name starts with
		// the path string; issue, commit and other hits stay regardless of path.
		if (!path.isRoot()) {
			searchHits.removeIf(hit -> hit.getSource().getSourceType() == ESearchTokenSourceType.CODE
									   && !hit.getSource().getSourceName().startsWith(path.toString()));
		}

		// File matches come from autocompletion suggestions; only FILE-type suggestions under the
		// path become PATH-typed hits.
		if (sources.contains(SearchQuery.EQueryType.FILES)) {
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);

			Set<SearchAutocompletionService.SearchSuggestion> suggestions = determineFileSuggestions(searchQuery, 0,
					projectIndex, false);
			suggestions.stream()
					.filter(suggestion -> suggestion.type() == SearchAutocompletionService.ESearchSuggestionType.FILE
										  && suggestion.title().startsWith(path.toString()))
					.forEach(suggestion -> searchHits.add(
							new FileSearchHit(new SearchSource(ESearchTokenSourceType.PATH, suggestion.title()),
									suggestion.project())));
		}

		// Sorting uses the natural order of SearchHitBase and must precede paging, since page
		// slices are taken by index.
		Collections.sort(searchHits);
		numberOfHits = searchHits.size();

		// Example: 23 hits and 10 per page give ceil(2.3) = 3 pages; with limit 0 the divisor
		// becomes 1, so 23 pages; 0 hits still give 1 page.
		int maxPage = Math.max(1, (int) Math.ceil((double) numberOfHits / Math.max(limitPerPage, 1)));
		// Clamps the page into 1..maxPage, so page 0 becomes 1 and page 5 with 3 pages becomes 3.
		currentPage = Math.max(1, page);
		currentPage = Math.min(currentPage, maxPage);

		List<SearchResult> searchResultsForCurrentPage = collectSearchResultsForCurrentPage(limitPerPage, numberOfHits);

		return new SearchResultContainer(searchResultsForCurrentPage,
				buildCodeSearchTreemapForResults(searchQuery, sources, treemapRequestOptions, dimensionParams, path),
				numberOfHits, currentPage, maxPage);
	}

	/**
	 * Collects the results of the current page from each of the different search result types.
	 *
	 * @param limitPerPage The amount of {@link SearchResult}s to collect.
	 * @param overallHits  The number of search result overall present.
	 * @return A list of search results or empty if the search had no results.
	 */
	private List<SearchResult> collectSearchResultsForCurrentPage(int limitPerPage, int overallHits)
			throws StorageException {

		// group the hits by their search-result type
		ListMap<ESearchTokenSourceType, SearchHitBase> hitsByCategory = new ListMap<>();
		// Groups hits by source type so that each type is paged separately below.
		searchHits.forEach(hit -> hitsByCategory.add(hit.getSource().getSourceType(), hit));

		List<SearchResult> searchResults = new ArrayList<>();
		int limit = limitPerPage;
		// With no limit, or fewer hits than one page holds, the slice size becomes the total hit
		// count, e.g. 4 hits with 10 per page give limit 4 and indexes 0 to 3.
		if (limit == NO_RESULTS_LIMIT || overallHits < limitPerPage) {
			limit = overallHits;
		}

		Set<SearchResult> seenResults = new HashSet<>();
		// Each type contributes up to limit results at offset (currentPage - 1) * limit within its
		// own list. Example: 10 code hits and 10 issue hits at 10 per page yield 20 results on
		// page 1 and none on page 2.
		for (ESearchTokenSourceType resultType : hitsByCategory.getKeys()) {
			List<SearchHitBase> hitsInCategory = hitsByCategory.getCollection(resultType);
			for (int i = 0; i < limit; i++) {
				int index = i + (currentPage - 1) * limit;
				if (index < hitsInCategory.size()) {
					SearchHitBase hit = hitsInCategory.get(index);
					SearchResult result = hit.createSearchResult();
					// A null result, or one equal to a result already collected, is skipped and
					// lowers numberOfHits, so the reported count can fall below the sorted hit
					// count.
					if (result != null && seenResults.add(result)) {
						searchResults.add(result);
					} else {
						numberOfHits--;
					}
				}
			}
		}

		return searchResults;
	}

	/**
	 * Resolves each visible searched project's public id to its internal id and searches it,
	 * collecting all hits into searchHits.
	 */
	private void fillSearchHits(SearchQuery query, UserAliasLookup userAliasLookup)
			throws StorageException {
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		for (PublicProjectId projectId : getVisibleSearchedProjects()) {
			searchInProject(projectId, projectIndex.resolveToInternalId(projectId), query, userAliasLookup);
		}
	}

	private void searchInProject(PublicProjectId publicProjectId, InternalProjectId internalProjectId,
			SearchQuery query, UserAliasLookup userAliasLookup) throws StorageException {
		// Opens this project's storage and the four indexes the query searches; token contents are
		// read at the head of the default branch.
		CommitResolvingStorageSystem projectStorage = getIndexLayer().openProjectStorageSystem(internalProjectId);
		InvertedCodeSearchIndex invertedSearchIndex = projectStorage.openProjectIndex(InvertedCodeSearchIndex.class,
				null);
		TokenElementIndex tokenElementIndex = projectStorage.openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readHead(getDefaultBranchName(projectStorage)));
		IssueIndex issueIndex = projectStorage.openProjectIndex(IssueIndex.class, null);
		RepositoryLogIndex logIndex = projectStorage.openProjectIndex(RepositoryLogIndex.class, null);
		// Adds to the shared list rather than replacing it, so hits from all projects accumulate.
		searchHits.addAll(
				query.performSearch(publicProjectId, invertedSearchIndex, tokenElementIndex, issueIndex, logIndex,
						userAliasLookup));
	}

	/**
	 * Simple container class for search results. Holds the results and information about page count and current page.
	 */
	@ExportToTypeScript
	public static class SearchResultContainer {

		/**
		 * The JSON property names come from the constants at the end of the class and are shared
		 * with the constructor parameters, so serialized and deserialized names match.
		 */
		@JsonProperty(CURRENT_PAGE_PROPERTY)
		int currentPage;

		@JsonProperty(MAX_PAGE_PROPERTY)
		int maxPage;

		@JsonProperty(RESULTS_PROPERTY)
		List<SearchResult> results;

		/**
		 * Holds the count after duplicate and null results were removed, while maxPage was
		 * computed before that removal.
		 */
		@JsonProperty(NUMBER_OF_HITS_PROPERTY)
		int numberOfHits;

		/**
		 * Stays null unless a code search in one project was requested with treemap options and an
		 * area metric.
		 */
		@Nullable
		@JsonProperty(CODE_RESULTS_TREEMAP_PROPERTY)
		FilteredTreeMapWrapper codeResultsTreemapWrapper;

		/**
		 * Jackson builds the container through this constructor, mapping each named JSON property
		 * to its parameter.
		 */
		@JsonCreator
		public SearchResultContainer(
				@JsonProperty(RESULTS_PROPERTY) List<SearchResult> results,
				@JsonProperty(CODE_RESULTS_TREEMAP_PROPERTY) @Nullable FilteredTreeMapWrapper codeResultsTreemapWrapper,
				@JsonProperty(NUMBER_OF_HITS_PROPERTY) int numberOfHits,
				@JsonProperty(CURRENT_PAGE_PROPERTY) int currentPage,
				@JsonProperty(MAX_PAGE_PROPERTY) int maxPage) {
			this.results = results;
			this.numberOfHits = numberOfHits;
			this.currentPage = currentPage;
			this.maxPage = maxPage;
			this.codeResultsTreemapWrapper = codeResultsTreemapWrapper;
		}

		public List<SearchResult> getResults() {
			return results;
		}

		public int getCurrentPage() {
			return currentPage;
		}

		public int getMaxPage() {
			return maxPage;
		}

		private static final String CURRENT_PAGE_PROPERTY = "currentPage";
		private static final String MAX_PAGE_PROPERTY = "maxPage";
		private static final String RESULTS_PROPERTY = "results";
		private static final String NUMBER_OF_HITS_PROPERTY = "numberOfHits";
		private static final String CODE_RESULTS_TREEMAP_PROPERTY = "codeResultsTreemapWrapper";
	}
}
