package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** A search result. Used as DTO. */
@ExportToTypeScript
public class SearchResult {

	private static final String TITLE_PROPERTY = "title";
	private static final String URL_PROPERTY = "url";
	private static final String PROJECT_PROPERTY = "project";
	private static final String INFOS_PROPERTY = "infos";
	private static final String HITS_PROPERTY = "hits";
	private static final String FIRST_SEARCH_HIT_LINE_PROPERTY = "firstSearchHitLine";

	/** The display title of the search result. */
	@JsonProperty(TITLE_PROPERTY)
	private final String title;

	/** A URL to the search result. */
	@JsonProperty(URL_PROPERTY)
	private final String url;

	/** The name of the project in which the hit was found. */
	@JsonProperty(PROJECT_PROPERTY)
	private final PublicProjectId project;

	/** Metrics and information that might be helpful to the user. */
	@JsonProperty(INFOS_PROPERTY)
	protected final List<
			@ExportAsType("CommitResultInfo | CodeResultInfo | IssueResultInfo | FileResultInfo") IResultInfo> infos = new ArrayList<>();

	/** The location of parts of the search query that was queried. */
	@JsonProperty(HITS_PROPERTY)
	private final List<SearchHitLocation> hits = new ArrayList<>();

	/**
	 * The 1-based line number if the search result is a code snippet and where it was opened.
	 */
	@JsonProperty(FIRST_SEARCH_HIT_LINE_PROPERTY)
	private @Nullable Integer firstSearchHitLine;

	/**
	 * Creates a new search result.
	 */
	@JsonCreator
	public SearchResult(@JsonProperty(TITLE_PROPERTY) String title, @JsonProperty(URL_PROPERTY) String url,
			@JsonProperty(PROJECT_PROPERTY) PublicProjectId project) {
		this.title = title;
		this.url = url;
		this.project = project;
	}

	/**
	 * Returns the display title for the search result.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the URL to the search result.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Returns the name of the project in which the hit was found.
	 */
	public PublicProjectId getProject() {
		return project;
	}

	/**
	 * Add information about the search hit to the search result.
	 */
	public void addInfo(IResultInfo info) {
		infos.add(info);
	}

	/**
	 * Adds a hit to the list of {@link #hits}.
	 */
	public void addHit(SearchHitLocation hit) {
		hits.add(hit);
	}

	/**
	 * Sets {@link #firstSearchHitLine}.
	 */
	public void setFirstSearchHitLine(@Nullable Integer firstSearchHitLine) {
		this.firstSearchHitLine = firstSearchHitLine;
	}

	/** Returns all information added to this search hit. */
	public UnmodifiableList<IResultInfo> getInfos() {
		// Callers get an unmodifiable view, so infos are only added through addInfo.
		return CollectionUtils.asUnmodifiable(infos);
	}

	@Override
	public int hashCode() {
		// Only the first info takes part, matching equals. With no infos, the empty list is hashed
		// instead.
		if (infos.isEmpty()) {
			return Objects.hash(title, project, url, firstSearchHitLine, infos);
		} else {
			return Objects.hash(title, project, url, firstSearchHitLine, infos.get(0));
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Classes must match exactly, so an IssueSearchResult never equals a plain SearchResult.
		// Subclass fields are not compared.
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		SearchResult that = (SearchResult) obj;

		// Only the first info is compared. Hits and any later infos are ignored, so results that
		// differ only in these are equal.
		IResultInfo info = null, otherInfo = null;
		if (!infos.isEmpty()) {
			info = infos.get(0);
		}

		if (!that.infos.isEmpty()) {
			otherInfo = that.infos.get(0);
		}

		return Objects.equals(title, that.title) && Objects.equals(url, that.url) &&
				Objects.equals(project, that.project) && Objects.equals(info, otherInfo) &&
				Objects.equals(firstSearchHitLine, that.firstSearchHitLine);
	}

}
