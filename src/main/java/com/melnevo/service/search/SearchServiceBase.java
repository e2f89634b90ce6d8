package com.melnevo.service.search;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.search.ESearchTokenSourceType;
import com.melnevo.index.search.InvertedCodeSearchIndex;
import com.melnevo.index.search.SearchToken;
import com.melnevo.service.search.SearchAutocompletionService.ESearchSuggestionType;
import com.melnevo.service.search.SearchAutocompletionService.SearchSuggestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.path_lookup.PathLookupIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.util.ProjectUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for services that perform search operations. */
public abstract class SearchServiceBase extends ApiBase {

	/** The String used to separate parts of search suggestion queries. */
	private static final String SUGGESTION_QUERY_SEPARATOR = " • ";

	/** Keyword used for file search suggestion queries. */
	protected static final String FILE_SUGGESTION_QUERY_PREFIX = "file:";

	/** Keyword used for revision search suggestion queries. */
	protected static final String REVISION_SUGGESTION_QUERY_PREFIX = "rev:";

	/** Keyword used for issue search suggestion queries. */
	protected static final String ISSUE_SUGGESTION_QUERY_PREFIX = "issue:";

	/** The name of the project to search. */
	protected @Nullable PublicProjectId project = null;

	/**
	 * Whether this is a global search query.
	 */
	private boolean isGlobalSearch() {
		// A null project means a global search over every project the user can see.
		return project == null;
	}

	/**
	 * Returns the list of projects the current user has searchable permission on of the currently required projects.
	 */
	protected List<PublicProjectId> getVisibleSearchedProjects() throws StorageException {
		if (isGlobalSearch()) {
			// Global search lists the visible projects resolved to their primary public IDs, so no
			// separate permission check per project is made here.
			return ProjectUtils.resolveToPrimaryPublicId(getPermissions().getVisibleProjects());
		}

		// A local search checks VIEW permission on the one requested project before it is returned
		// as the only project to search.
		getPermissions().checkProjectPermission(project, EProjectPermission.VIEW);
		return Collections.singletonList(project);
	}

	/**
	 * Runs the autocomplete query for file and path tokens for the given query up for at most
	 * {@code numSuggestions}. Both local and global search share a base-level implementation for this possibility.
	 */
	protected Set<SearchSuggestion> determineFileSuggestions(String searchQuery, int numSuggestions,
			ProjectIndex projectIndex, boolean fileSearchOnlyPathMatches) throws StorageException {
		// Queries shorter than two characters yield no suggestions and touch no index.
		if (searchQuery.length() < 2) {
			return Collections.emptySet();
		}

		// The set removes duplicates, such as a PATH token and a path lookup that name the same
		// file in the same project.
		Set<SearchSuggestion> suggestions = new HashSet<>();

		// Search the inverted index for tokens first, and the path index for path matches.
		for (PublicProjectId projectId : getVisibleSearchedProjects()) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
			InvertedCodeSearchIndex invertedSearchIndex = getIndexLayer()
					.openNonHistorizedProjectIndex(InvertedCodeSearchIndex.class, projectInfo);

			// The inverted index is queried with the lowercased query, while the path lookup below
			// gets the query as given.
			List<SearchToken> tokens = invertedSearchIndex.getTokensByPrefix(searchQuery.toLowerCase(),
					numSuggestions);
			// Token suggestions are added without a size check. The limit is enforced only while
			// path matches are added.
			convertSearchTokensToSuggestions(tokens, fileSearchOnlyPathMatches, projectId, suggestions);

			PathLookupIndex pathLookupIndex = getIndexLayer().openProjectIndex(projectInfo, PathLookupIndex.class,
					HistoryAccessOption.readHead(getDefaultBranchName(projectInfo.getInternalId())));

			// Paths are read from the head of the project's default branch.
			List<String> paths = pathLookupIndex.lookupByFileNamePart(searchQuery);
			for (String path : paths) {
				suggestions.add(createFileSuggestion(projectId, path));

				// A numSuggestions of zero or less means no limit for file suggestions. The limit
				// applies to the whole set across all projects.
				if (numSuggestions > 0 && suggestions.size() >= numSuggestions) {
					return suggestions;
				}
			}
		}

		return suggestions;
	}

	/**
	 * PATH tokens become file suggestions. Every token, including PATH tokens, also becomes a
	 * TOKEN suggestion unless onlyPathMatches is set.
	 */
	private static void convertSearchTokensToSuggestions(List<SearchToken> tokens, boolean onlyPathMatches,
			PublicProjectId project, Set<SearchSuggestion> suggestions) {
		for (SearchToken token : tokens) {
			if (token.getSourceType() == ESearchTokenSourceType.PATH) {
				suggestions.add(createFileSuggestion(project, token.getSourceName()));
			}

			if (!onlyPathMatches) {
				suggestions.add(new SearchSuggestion(ESearchSuggestionType.TOKEN, project, token.getText(),
						token.getText()));
			}
		}
	}

	/** Returns a {@link SearchSuggestion} for a file search result. */
	private static SearchSuggestion createFileSuggestion(PublicProjectId project, String path) {
		// For example, project "p" and path "src/A.java" give the query "file:p/src/A.java".
		return new SearchSuggestion(ESearchSuggestionType.FILE, project, path, FILE_SUGGESTION_QUERY_PREFIX + project
				+ "/" + path);
	}

	/**
	 * Returns the list of revisions that start with the given {@code searchQuery} (ignoring case) for at most
	 * {@code numSuggestions}.
	 */
	protected Set<SearchSuggestion> determineRevisionSuggestions(String searchQuery, int numSuggestions,
			ProjectIndex projectIndex) throws StorageException {
		// Unlike file suggestions, a numSuggestions of zero or less returns nothing here.
		if (searchQuery.length() >= 2 && numSuggestions > 0) {
			Set<SearchSuggestion> suggestions = new HashSet<>();

			for (PublicProjectId projectId : getVisibleSearchedProjects()) {
				ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
				RepositoryLogIndex index = getIndexLayer().openNonHistorizedProjectIndex(RepositoryLogIndex.class,
						projectInfo);
				// The upper bound is one past the newest timestamp, so the range reaches past the
				// newest entry.
				List<RepositoryLogEntryAggregate> entries = index.getEntries(index.getOldestTimestamp(),
						index.getNewestTimestamp() + 1);
				for (RepositoryLogEntryAggregate entry : entries) {
					String revision = entry.getRevision();

					if (StringUtils.startsWithIgnoreCase(revision, searchQuery)) {
						// For example, revision "abc1" in project "p" gives "rev:abc1 • p • "
						// followed by the repository identifier of the primary entry.
						suggestions.add(new SearchSuggestion(ESearchSuggestionType.REVISION, projectId, revision,
								REVISION_SUGGESTION_QUERY_PREFIX + revision + SUGGESTION_QUERY_SEPARATOR
										+ projectId + SUGGESTION_QUERY_SEPARATOR
										+ entry.getPrimaryEntry().getRepositoryIdentifier()));
					}

					// The limit counts suggestions from all projects searched so far.
					if (suggestions.size() >= numSuggestions) {
						return suggestions;
					}
				}
			}
			return suggestions;
		} else {
			return Collections.emptySet();
		}
	}

	/**
	 * Returns the list of issues whose keys start with the given {@code searchQuery} for at most
	 * {@code numSuggestions}.
	 */
	protected Set<SearchSuggestion> determineIssueSuggestions(String searchQuery, int numSuggestions,
			ProjectIndex projectIndex) throws StorageException {
		if (searchQuery.length() >= 2 && numSuggestions > 0) {
			Set<SearchSuggestion> suggestions = new HashSet<>();

			for (PublicProjectId projectId : getVisibleSearchedProjects()) {
				ProjectInfo projectInfo = projectIndex.resolveProject(projectId);
				IssueIndex index = getIndexLayer().openNonHistorizedProjectIndex(IssueIndex.class, projectInfo);

				List<String> connectorIds = index.getAllConnectorIds();
				List<MelnevoIssue.MelnevoIssueId> issueIds = new ArrayList<>();
				// Matching keys from every connector are collected before the limit is applied.
				for (String connectorId : connectorIds) {
					issueIds.addAll(index.getAllKeysStartingWith(connectorId, searchQuery));
				}

				for (MelnevoIssue.MelnevoIssueId issue : issueIds) {
					suggestions.add(new SearchSuggestion(ESearchSuggestionType.ISSUE, projectId,
							issue.getExternalId(),
							ISSUE_SUGGESTION_QUERY_PREFIX + issue + SUGGESTION_QUERY_SEPARATOR + projectId));

					if (suggestions.size() >= numSuggestions) {
						return suggestions;
					}
				}
			}
			return suggestions;
		} else {
			return Collections.emptySet();
		}
	}
}
