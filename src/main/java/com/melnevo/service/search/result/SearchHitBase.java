package com.melnevo.service.search.result;

import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.SearchQuery;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * A hit of a search in one source: the matched tokens of the search terms. Hits matching more terms come first,
 * then those whose tokens lie closer together, then by project and source.
 */
public abstract class SearchHitBase implements Comparable<SearchHitBase> {

	/** The order of hits. */
	private static final Comparator<SearchHitBase> ORDER = Comparator
			.comparingInt((SearchHitBase hit) -> -hit.tokens.size())
			.thenComparingInt(SearchHitBase::getTokenDistance)
			.thenComparing(hit -> String.valueOf(hit.project))
			.thenComparing(hit -> hit.source.getSourceType())
			.thenComparing(hit -> hit.source.getSourceName());

	/** The source of the hit. */
	protected final SearchSource source;

	/** The matched tokens, one for each search term. */
	protected final List<SearchToken> tokens;

	/** The project of the hit. */
	protected final PublicProjectId project;

	/** Constructor. */
	protected SearchHitBase(SearchSource source, List<SearchToken> tokens, PublicProjectId project) {
		this.source = source;
		this.tokens = tokens;
		this.project = project;
	}

	/** Returns the source. */
	public SearchSource getSource() {
		return source;
	}

	/** Returns the distance between the first and the last matched token (0 without tokens). */
	private int getTokenDistance() {
		if (tokens.isEmpty()) {
			return 0;
		}
		return SearchQuery.tokenDistance(tokens);
	}

	/** Creates the result shown for this hit or null if its source no longer exists. */
	public abstract @Nullable SearchResult createSearchResult() throws StorageException;

	@Override
	public int compareTo(SearchHitBase other) {
		return ORDER.compare(this, other);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || getClass() != other.getClass()) {
			return false;
		}
		SearchHitBase that = (SearchHitBase) other;
		return source.equals(that.source) && tokens.equals(that.tokens) && Objects.equals(project, that.project);
	}

	@Override
	public int hashCode() {
		return Objects.hash(source, tokens, project);
	}
}
