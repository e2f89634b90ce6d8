package com.melnevo.service.search.result;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;

/** Represents a hit for an issue in the search result. */
public class IssueSearchHit extends SearchHitBase {

	private final IssueIndex issueIndex;

	/**
	 * Creates a new search hit based on the given {@code source} and {@code tokens}.
	 *
	 * @param project
	 * 		the name of the project to which this search hit applies
	 */
	public IssueSearchHit(SearchSource source, List<SearchToken> tokens, PublicProjectId project,
			IssueIndex issueIndex) {
		super(source, tokens, project);
		this.issueIndex = issueIndex;
	}

	@Override
	public SearchResult createSearchResult() throws StorageException {
		// The source name is set to the internal issue ID in the index
		String id = source.getSourceName();
		// An ID with no stored issue yields no result.
		MelnevoIssue issue = issueIndex.getIssueForInternalId(id);
		if (issue == null) {
			return null;
		}
		String subject = issue.getSubject();
		// The internal ID serves as both the title suffix and the URL. The subject must be
		// non-null, because its length decides how hits are split.
		SearchResult searchResult = new IssueSearchResult("Issue: " + id, id, project, subject.length());
		searchResult.addInfo(new IssueResultInfo(issue));
		return searchResult;
	}
}
