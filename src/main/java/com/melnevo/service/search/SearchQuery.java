package com.melnevo.service.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.result.CodeSearchHit;
import com.melnevo.service.search.result.CommitSearchHit;
import com.melnevo.service.search.result.IssueSearchHit;
import com.melnevo.service.search.result.SearchHitBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.text.identifier.EStopWords;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Stores all details of the search-query, given by the frontend search service or as a base for final scoring. It is
 * ready to find all terms from code, issues and commit messages.
 */
public class SearchQuery {


	/**
	 * Types which make up individual sub-source within search (matching not relevant for autocompletion; thus frontend
	 * has no equivalent)
	 */
	@ExportToTypeScript
	protected enum EQueryType {
		/** String matches within code. */
		CODE("code"),
		/** String matches within issue IDs, descriptions and source-code */
		ISSUES("issues"),
		/** String matches within commit comments */
		COMMITS("commits"),
		/** String matches within file-name and paths */
		FILES("commits");

		/** Internal ID for the source. */
		private final String id;

		EQueryType(String id) {
			this.id = id;
		}
	}
	/** Wraps the sourceTypes to filter and stores the {@link EQueryType} as an EnumSet for improved runtime speed. */
	private final EnumSet<EQueryType> queryTypes;
	/** Retains the not trimmed terms */
	private final List<String> lowerCaseRawTerms = new ArrayList<>();

	/** A search query hits is only positive if everything can be covered within this length/distance */
	private static final int MAX_DISTANCE = 200;



	/** Constructor for an empty SearchQuery. Set the filtering by passing the given set of source types to filter. */
	private SearchQuery(EnumSet<EQueryType> querySourceTypes) {
		this.queryTypes = querySourceTypes;
	}

	/**
	 * Create a search query from the given search string, split into several search terms.
	 */
	public static SearchQuery parse(String query, Set<EQueryType> sources) {
		// EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so sources
		// must be non-empty. Copying keeps later changes to the caller's set out.
		SearchQuery searchQuery = new SearchQuery(EnumSet.copyOf(sources));

		// Terms are lower-cased, as the words of the index, split on runs of whitespace and
		// deduplicated. The HashSet loses the query order. A blank query yields a single empty term.
		HashSet<String> terms = CollectionUtils.asHashSet(query.trim().toLowerCase(Locale.ROOT).split("\\s+"));

		searchQuery.lowerCaseRawTerms.addAll(terms);
		return searchQuery;
	}

	/**
	 * Performs search on the given index
	 */
	public Set<SearchHitBase> performSearch(PublicProjectId projectId, InvertedCodeSearchIndex invertedSearchIndex,
											TokenElementIndex tokenElementIndex, IssueIndex issueIndex,
											RepositoryLogIndex logIndex, UserAliasLookup userAliasLookup) throws StorageException {

		if (lowerCaseRawTerms.isEmpty()) {
			return Collections.emptySet();
		}

		// The stop words are also filtered in the index, so we don't use it for search:
		List<String> termsWithoutStopWords = lowerCaseRawTerms.stream().filter(t -> !EStopWords.isAnyStopWord(t))
				.toList();

		List<List<SearchToken>> tokenLists = invertedSearchIndex.getTokensByText(termsWithoutStopWords);

		// We need to insert the removed stop words again, so that the indices are accurate:
		for (int i = 0; i < lowerCaseRawTerms.size(); i++) {
			if (EStopWords.isAnyStopWord(lowerCaseRawTerms.get(i))) {
				tokenLists.add(i, new ArrayList<>());
			}
		}

		// Group the tokens of each term by their source; stop words have no tokens and are skipped
		List<ListMap<SearchSource, SearchToken>> groupedBySource = new ArrayList<>();
		for (int i = 0; i < tokenLists.size(); i++) {
			if (!EStopWords.isAnyStopWord(lowerCaseRawTerms.get(i))) {
				groupedBySource.add(filterAndGroupBySource(tokenLists.get(i)));
			}
		}
		if (groupedBySource.isEmpty()) {
			return Collections.emptySet();
		}

		// Only sources that contain tokens for all terms can produce hits
		Set<SearchSource> matchSources = new HashSet<>(groupedBySource.get(0).getKeys());
		// Intersects the source keys of every term. If any term has no tokens in an enabled
		// source, the result is empty and no hits are made.
		for (int i = 1; i < groupedBySource.size(); i++) {
			matchSources.retainAll(groupedBySource.get(i).getKeys());
		}
		Set<SearchHitBase> hits = new HashSet<>();
		for (SearchSource source : matchSources) {
			hits.addAll(
					createSearchHits(source, CollectionUtils.map(groupedBySource, m -> m.getCollection(source)), projectId,
									 tokenElementIndex, issueIndex, logIndex, userAliasLookup));
		}
		return hits;

	}

	/** Creates SearchHit for a given source with the token-lists per search term. */
	private static List<SearchHitBase> createSearchHits(SearchSource source, List<List<SearchToken>> tokensPerTerm,
														PublicProjectId projectId, TokenElementIndex tokenElementIndex,
														IssueIndex issueIndex, RepositoryLogIndex logIndex,
														UserAliasLookup userAliasLookup) {
		// Produces one hit per token of the first term that lies in this source.
		List<List<SearchToken>> bestTokensList = determineClosestTokensList(tokensPerTerm);

		return CollectionUtils.map(bestTokensList,
								   bestTokens -> createSearchHit(bestTokens, source, projectId, tokenElementIndex, issueIndex, logIndex,
																 userAliasLookup));
	}

	/** Creates SearchHit for a set of SearchTokens. */
	private static SearchHitBase createSearchHit(List<SearchToken> bestTokens, SearchSource source,
												 PublicProjectId project, TokenElementIndex tokenElementIndex,
												 IssueIndex issueIndex, RepositoryLogIndex logIndex,
												 UserAliasLookup userAliasLookup) {
		// A switch expression must cover every constant, so a new source type fails to compile
		// until it is handled here.
		return switch (source.getSourceType()) {
			case CODE, PATH ->
					new CodeSearchHit(source, bestTokens, project, tokenElementIndex);
			case ISSUE ->
					new IssueSearchHit(source, bestTokens, project, issueIndex);
			case COMMIT ->
					new CommitSearchHit(source, bestTokens, project, userAliasLookup, logIndex);
		};
	}

	/** Returns lists of {@link SearchToken} sets (one for each term), which have to be matched for one source. */
	private static List<List<SearchToken>> determineClosestTokensList(
			List<List<SearchToken>> searchTokensPerTerm) {
		// sort each of the tokens list
		for (List<SearchToken> tokens : searchTokensPerTerm) {
			// Sorting by offset is required by the binary search in findBestMatch. It sorts the
			// grouped lists in place.
			tokens.sort(Comparator.comparingInt(SearchToken::getOffset));
		}
		List<List<SearchToken>> results = new ArrayList<>();

		// expandTermTokens returns a value only if all terms are covered, so each first-term token
		// yields at most one result.
		for (SearchToken firstSearchToken : searchTokensPerTerm.get(0)) {
			expandTermTokens(firstSearchToken, searchTokensPerTerm)
					.ifPresent(results::add);
		}
		return results;
	}

	/** Evaluates the best search tokens for a start search token by going through the rest of the token lists. */
	private static Optional<List<SearchToken>> expandTermTokens(SearchToken firstSearchToken,
																List<List<SearchToken>> tokensPerTerm) {
		List<SearchToken> result = new ArrayList<>();
		result.add(firstSearchToken);

		for (int i = 1; i < tokensPerTerm.size(); i++) {
			// Each term is matched against the last chosen token, not the first; the total span is
			// checked against MAX_DISTANCE afterwards.
			Optional<SearchToken> next = findBestMatch(CollectionUtils.getLast(result), tokensPerTerm.get(i));
			if (!next.isPresent()) {
				// A partial chain is not a hit, as not all terms are covered.
				return Optional.empty();
			}
			result.add(next.get());
		}

		if (tokenDistance(result) > MAX_DISTANCE) {
			return Optional.empty();
		}
		return Optional.of(result);
	}

	/** Evaluates the best search token within the maximal distance. */
	private static Optional<SearchToken> findBestMatch(SearchToken previous, List<SearchToken> tokens) {
		if (tokens.isEmpty()) {
			return Optional.empty();
		}
		// if not contained binarySearch gives the negative of index+1
		int index = Collections.binarySearch(tokens, previous, Comparator.comparingInt(SearchToken::getOffset));
		if (index < 0) {
			index = -index - 2;
		}
		// The following token wins only if it is within MAX_DISTANCE and closer than the preceding
		// one. With previous at 60, tokens at 50 and 100 yield 50.
		if (index + 1 < tokens.size() && tokens.get(index + 1).getOffset() - previous.getOffset() <= MAX_DISTANCE
				&& (index < 0 || tokens.get(index + 1).getOffset() - previous.getOffset() < previous.getOffset()
						- tokens.get(index).getOffset())) {
			// use one after the matching index, if it is a better match
			return Optional.of(tokens.get(index + 1));
		} else if (index >= 0 && previous.getOffset() - tokens.get(index).getOffset() <= MAX_DISTANCE) {
			return Optional.of(tokens.get(index));
		} else {
			return Optional.empty();
		}
	}

	/** Evaluates the maximal distance of the given tokens */
	public static int tokenDistance(List<SearchToken> tokens) {
		// The list must be non-empty, or getAsInt throws. Offsets 12, 40 and 25 give 28.
		int minOffset = tokens.stream().mapToInt(SearchToken::getOffset).min().getAsInt();
		int maxOffset = tokens.stream().mapToInt(SearchToken::getOffset).max().getAsInt();
		return maxOffset - minOffset;
	}

	/**
	 * Helper: Checks if a source-type is contained in the query types
	 *
	 * @param sourceType to check
	 * @return true, if search for this type activated.
	 */
	private boolean isContainedType(ESearchTokenSourceType sourceType) {
		return switch (sourceType) {
			// PATH tokens are enabled by the CODE query type.
			case CODE, PATH -> queryTypes.contains(EQueryType.CODE);
			case ISSUE -> queryTypes.contains(EQueryType.ISSUES);
			case COMMIT -> queryTypes.contains(EQueryType.COMMITS);
		};
	}

	/** Filters token of the source types which are currently used and maps them by the SearchSource */
	private ListMap<SearchSource, SearchToken> filterAndGroupBySource(List<SearchToken> tokens) {
		ListMap<SearchSource, SearchToken> grouped = new ListMap<>();

		for (SearchToken token : tokens) {
			// Tokens of disabled source types are dropped, and the offset order within each source
			// is kept.
			if (isContainedType(token.getSourceType())) {
				grouped.add(token.getSearchSource(), token);
			}
		}

		return grouped;
	}


}
