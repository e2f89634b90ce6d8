/*
 * Turns a commit search hit into a SearchResult. The source name is parsed as a JSON commit
 * descriptor, and the descriptor is used to fetch the aggregated log entry. The result's title is
 * built from the commit's formatted timestamp and branch, and its URL is the descriptor's string
 * form. A CommitResultInfo holding the entry and the resolved author is attached, and null is
 * returned when the log index has no entry.
 */
package com.melnevo.service.search.result;

import com.melnevo.index.search.SearchSource;
import com.melnevo.index.search.SearchToken;

import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.date.DateTimeUtils;

/** A search hit that references a commit. */
public class CommitSearchHit extends SearchHitBase {

	/**
	 * Maps the commit author to a sanitized user for display.
	 */
	private final UserAliasLookup userAliasLookup;
	private final RepositoryLogIndex logIndex;

	/**
	 * Creates a new search hit based on the given {@code source} and {@code tokens}.
	 */
	public CommitSearchHit(SearchSource source, List<SearchToken> tokens, PublicProjectId project,
			UserAliasLookup userAliasLookup, RepositoryLogIndex logIndex) {
		super(source, tokens, project);
		this.userAliasLookup = userAliasLookup;
		this.logIndex = logIndex;
	}

	@Override
	public SearchResult createSearchResult() throws StorageException {
		CommitDescriptor commit;
		try {
			commit = CommitDescriptor.fromJson(source.getSourceName());
		} catch (SolmeRioException e) {
			// A parse failure is wrapped in a StorageException, so callers handle only the one
			// checked type.
			throw new StorageException("Failed to parse commit " + source.getSourceName(), e);
		}

		RepositoryLogEntryAggregate logEntry = logIndex.getEntry(commit);
		// Callers must accept null when the commit is absent from the log index.
		if (logEntry == null) {
			return null;
		}

		String url = commit.toString();
		SearchResult searchResult = new SearchResult(
				"Commit at " + DateTimeUtils.getUiFormattedDateString(commit.getTimestamp()) + " (" +
						commit.getBranchName() + ")", url, project);

		// The entry is reduced to its primary repository before the author is resolved and
		// attached.
		searchResult.addInfo(new CommitResultInfo(
				new UserResolvedRepositoryLogEntry(logEntry.toAggregateLogEntryWithPrimaryRepository(),
						userAliasLookup.resolveUserAndSanitize(logEntry.getAuthor()))));

		return searchResult;
	}
}
