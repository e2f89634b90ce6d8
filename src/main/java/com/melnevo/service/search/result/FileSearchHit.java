package com.melnevo.service.search.result;

import com.melnevo.index.search.SearchSource;

import java.util.Collections;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** A search hit on the path of a file. */
public class FileSearchHit extends SearchHitBase {

	/** Creates the hit of the file that is the given source. */
	public FileSearchHit(SearchSource source, PublicProjectId project) {
		super(source, Collections.emptyList(), project);
	}

	@Override
	public SearchResult createSearchResult() {
		String uniformPath = source.getSourceName();
		SearchResult searchResult = new SearchResult(UniformPathUtils.getElementName(uniformPath), uniformPath,
				project);
		searchResult.addInfo(new FileResultInfo(uniformPath));
		return searchResult;
	}
}
