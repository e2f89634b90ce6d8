package com.melnevo.service.search;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresNoPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Provides autocompletion suggestions for strings/search requests. The results are limited by the maximal number of
 * matches.
 */
@Path("api/search/autocomplete")
public class SearchAutocompletionService extends SearchServiceBase {

	/**
	 * Returns suggestions grouped by type, at most max_matches in total.
	 */
	@GET
	@Operation(summary = "Autocompletion for search field", description = "Service that provides possible " +
			"completions for a query.", tags = { "Project", "Issues" })
	@RequiresNoPermission(description = "The service will only search among projects visible to current user.")
	/** Returns a list of string completions for the given query. */
	public Map<ESearchSuggestionType, List<SearchSuggestion>> getSearchAutocompletionResults(
			@Parameter(description = "The string/query that should be auto-completed.")
			@QueryParam("token") String token,
			@Parameter(description = "The project the search should be restricted to.")
			@QueryParam("project") PublicProjectId project,
			@Parameter(description = "The maximal number of matches to return. Defaults to 10.")
			@DefaultValue("10") @QueryParam("max_matches") int maxMatches)
			throws StorageException {
		// Stored in the inherited field before any suggestion lookup runs.
		this.project = project;
		List<SearchSuggestion> result = determineSuggestions(token, maxMatches);

		// Truncation happens after sorting, so earlier types in enum order are kept first. With 10
		// allowed, FILE suggestions push out later types.
		if (result.size() > maxMatches) {
			result = result.subList(0, maxMatches);
		}

		// Suggestions are grouped by type, so that the frontend can position them in different sections/on different rows.
		LinkedHashMap<ESearchSuggestionType, List<SearchSuggestion>> groupedSuggestions = result.stream()
				.collect(Collectors.groupingBy(suggestion -> suggestion.type, LinkedHashMap::new, Collectors.toList()));

		// The map's order follows the sorted input, so sections come in enum order. Types without
		// suggestions have no key.
		return groupedSuggestions;
	}

	/** Returns a sorted list of completions for the given query. */
	private List<SearchSuggestion> determineSuggestions(String searchQuery, int numSuggestions) throws StorageException {
		// We make a virtual cut in the search query at the last whitespace to get the last search term:
		ProjectIndex projectIndex;

		Set<SearchSuggestion> suggestions;
		projectIndex = openGlobalIndex(ProjectIndex.class);

		// With a prefix, the prefix is stripped, only that one source is asked, and the rest is
		// passed on whole, spaces included.
		if (searchQuery.startsWith("file:")) {
			suggestions = determineFileSuggestions(searchQuery.substring("file:".length()), numSuggestions, projectIndex, true);
		} else if (searchQuery.startsWith("rev:")) {
			suggestions = determineRevisionSuggestions(searchQuery.substring("rev:".length()), numSuggestions, projectIndex);
		} else if (searchQuery.startsWith("issue:")) {
			suggestions = determineIssueSuggestions(searchQuery.substring("issue:".length()), numSuggestions, projectIndex);
		} else {
			// Only the part after the last space is completed. "foo bar ba" gives prefix "foo bar
			// " and term "ba", and "foo " gives an empty term. The prefix is added back to title
			// and full so the chosen suggestion keeps the earlier words.
			int spaceIndex = searchQuery.lastIndexOf(" ");
			String prefix;
			if (spaceIndex < 0) {
				prefix = "";
			} else {
				prefix = searchQuery.substring(0, spaceIndex + 1);
				searchQuery = searchQuery.substring(prefix.length());
			}

			suggestions = determineFileSuggestions(searchQuery, numSuggestions, projectIndex, false);
			// Each later lookup only gets the remaining budget, never below zero. With 10 allowed
			// and 7 files found, revisions get 3.
			suggestions.addAll(determineRevisionSuggestions(searchQuery, Math.max(0, numSuggestions - suggestions.size()),
					projectIndex));
			suggestions.addAll(
					determineIssueSuggestions(searchQuery, Math.max(0, numSuggestions - suggestions.size()), projectIndex));

			// we add the prefix again
			suggestions = CollectionUtils.mapToSet(suggestions,
					suggestion -> new SearchSuggestion(suggestion.type, suggestion.project, prefix + suggestion.title,
							prefix + suggestion.full));
		}
		// We collect the results and sort them. Thus, the resulting suggestions are unique!
		return CollectionUtils.sort(suggestions);
	}


	@ExportToTypeScript
	public enum ESearchSuggestionType {
		/**
		 * Declaration order is the sort order and therefore the order of the response sections.
		 */
		FILE, TOKEN, ISSUE, REVISION;
	}

	/**
	 * Equality uses all four components, but ordering uses only type and full.
	 */
	@ExportToTypeScript
	public record SearchSuggestion(@JsonProperty(TYPE_PROPERTY) ESearchSuggestionType type,
								   @JsonProperty(PROJECT_PROPERTY) PublicProjectId project,
								   @JsonProperty(TITLE_PROPERTY) String title,
								   @JsonProperty(FULL_PROPERTY) String full)
			implements Comparable<SearchSuggestion> {

		/** @see #type() */
		private static final String TYPE_PROPERTY = "type";
		/** @see #project() */
		private static final String PROJECT_PROPERTY = "project";
		/** @see #title() */
		private static final String TITLE_PROPERTY = "title";
		/** @see #full() */
		private static final String FULL_PROPERTY = "full";

		/** Creates a {@link SearchSuggestion}. */
		@JsonCreator
		public SearchSuggestion {
		}


		/** ONLY used to sort the search suggestions */
		@Override
		public int compareTo(@NonNull SearchSuggestion o) {
			// Enum declaration order first, then case-sensitive string order of full.
			return Comparator.comparing((SearchSuggestion suggestion) -> suggestion.type)
					.thenComparing((SearchSuggestion suggestion) -> suggestion.full)
					.compare(this, o);
		}

		/** Only used for identifying suitable search suggestions and not final. */
		@Override
		public String toString() {
			// Only full is rendered; type, project and title do not show.
			return full;
		}

	}
}
