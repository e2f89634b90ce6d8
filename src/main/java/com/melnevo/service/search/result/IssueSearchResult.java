package com.melnevo.service.search.result;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** {@link SearchResult} for search hits inside an issue. */
@ExportToTypeScript
public class IssueSearchResult extends SearchResult {

	@JsonProperty("subjectHits")
	private final List<SearchHitLocation> subjectHits = new ArrayList<>();

	@JsonProperty("descriptionHits")
	private final List<SearchHitLocation> descriptionHits = new ArrayList<>();

	/** The display length of the subject, used to separate hits into subject and description hits. */
	@JsonProperty("subjectLength")
	private final int subjectLength;

	/**
	 * Constructor.
	 */
	public IssueSearchResult(String title, String url, PublicProjectId project, int subjectLength) {
		super(title, url, project);
		this.subjectLength = subjectLength;
	}

	/**
	 * Add information about the issue to the search result.
	 */
	@Override
	public void addInfo(IResultInfo info) {
		infos.add(info);
	}

	/**
	 * Adds a hit to the search result. If the hit is part of the description, its offset is made relative to the
	 * start of the description, skipping one separator character after the subject.
	 */
	@Override
	public void addHit(SearchHitLocation hit) {
		// Offsets up to and including subjectLength count as subject hits. For example, with
		// subjectLength 10, offset 15 becomes description offset 4.
		if (hit.getOffset() > subjectLength) {
			// subtract an additional 1 for the character separating the subject and description
			descriptionHits.add(new SearchHitLocation(hit.getOffset() - subjectLength - 1, hit.getLength()));
		} else {
			subjectHits.add(hit);
		}
	}
}
