/*
 * Serves a chart of commits per author for a project over a requested time range. It loads the
 * repository log entries for that range and resolves their authors. It keeps only entries whose
 * commits touch the paths that ArchitectureMetricsUtils returns for the requested uniform path. It
 * then groups those entries by alias-resolved author, removes authors with too few commits, and
 * returns the authors in the requested order together with the earliest and latest timestamp of
 * the entries kept. One UserAliasLookup instance is used for resolving, grouping and building the
 * result, so all three steps map names the same way.
 */
package com.melnevo.service.dashboard.widgets;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitAuthorSortingOrder;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** This service provides the endpoint for collecting the commits of each author. */
@Path("api/projects/{project}/commit-chart")
public class CommitTrackingService extends TimeRangeResourceServiceBase {

	/** GET method, returning the commit data of a project. */
	@GET
	@Operation(summary = "Collect commits done by specific users", description = "Retrieves a map from " +
			"committing users to their commits.", tags = "Miscellaneous", responses = {
			@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range " +
					"provided."),
			@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start " +
					"timestamp."),
			@ApiResponse(responseCode = "400", description = "Could not find any commit on the given branch " +
					"in the given timespan.")})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CommitData getUserToCommitMap(
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters,
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in " +
					"milliseconds since 1970) for which the data should be provided. This can optionally be prefixed " +
					"by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "The uniform path to " +
					"retrieve author to commit mapping for", required = true, allowEmptyValue = true) @QueryParam(
					"uniform-path") UniformPath uniformPath,
			@Parameter(description = "The minimum commit count, an author needs to be included.") @QueryParam(
					"commits") int commitCount,
			@Parameter(description = "The sort order of the authors. Defaults to sorting by time.") @DefaultValue(
					"TIME") @QueryParam("order") ECommitAuthorSortingOrder sortOrder) throws StorageException {

		// The "t" parameter only chooses the history option for this path lookup; the commits
		// themselves come from the time range parameters further down.
		List<String> allPaths = new ArrayList<>(ArchitectureMetricsUtils.getArchitectureFreeSourcePaths(uniformPath.toString(),
				getProjectStorageSystem(), determineHistoryOption(commit)));

		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		List<UserResolvedRepositoryLogEntry> repositoryEntries =
				UserResolveUtils.resolveRepositoryLogEntryUsers(retrieveCommits(createTimeRange(timeRangeParameters)),
						userAliasLookup);

		// Paths are filtered before grouping, so each author's list and the minimum-count check
		// cover only commits that touch the requested paths.
		List<UserResolvedRepositoryLogEntry> repositoryEntriesInPaths = filterPaths(allPaths, repositoryEntries);
		LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> commitsByAuthors =
				mapCommitsToAuthors(repositoryEntriesInPaths, userAliasLookup);
		// filterAuthors changes commitsByAuthors in place and returns that same map.
		LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> filteredEntries =
				filterAuthors(commitCount, commitsByAuthors);

		// Without this early return, summaryStatistics on an empty stream would report
		// Long.MAX_VALUE as min and Long.MIN_VALUE as max, so an empty result is sent as 0 and 0
		// instead.
		if (filteredEntries.isEmpty()) {
			return new CommitData(0L, 0L, Collections.emptyList());
		}

		// Min and max are taken over every entry of every remaining author; for example,
		// timestamps 100, 250 and 180 give min 100 and max 250.
		LongSummaryStatistics timestampData =
				filteredEntries.values().stream().flatMap(Collection::stream).mapToLong(CommitAssociatedObjectBase::getTimestamp)
						.summaryStatistics();

		List<AuthorCommits> sortedEntries = sortAndTransformAuthors(filteredEntries, sortOrder, userAliasLookup);

		return new CommitData(timestampData.getMin(), timestampData.getMax(), sortedEntries);
	}

	/** Retrieves the log entries based on the given {@link TimeRange}. */
	private List<RepositoryLogEntry> retrieveCommits(TimeRange timeRange) throws StorageException {
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		CommitDescriptor start = timeRange.getStart();
		CommitDescriptor end = timeRange.getEnd();
		// If no commit is found for the end descriptor and the start timestamp, the request fails
		// with BadRequestException, which is the 400 "could not find any commit" response.
		Optional<CommitDescriptor> firstCommit =
				commitIndex.getFirstActualCommitBeforeOrAt(end, start.getTimestamp());
		if (firstCommit.isEmpty()) {
			throw new BadRequestException("Could not find any commit on branch " + end.getBranchName() + " in the " +
					"timespan " +
					start.getTimestamp() + " - " + end.getTimestamp());
		}
		// The commit found above is the starting point, and the start timestamp is passed as the
		// bound for the history that is collected.
		List<? extends CommitDescriptor> commitHistory =
				commitIndex.getCommitHistoryWithFirstParentCommits(firstCommit.get(), start.getTimestamp());
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);
		// A null log entry stays null in the result rather than being dropped, because the
		// Optional chain falls back to null.
		return CollectionUtils.map(logIndex.getEntries(commitHistory),
				entry -> Optional.ofNullable(entry).map(RepositoryLogEntryAggregate::toAggregateLogEntryWithPrimaryRepository).orElse(null));
	}

	/** Keeps only the entries whose commits touch one of the given paths. */
	private List<UserResolvedRepositoryLogEntry> filterPaths(List<String> paths, List<UserResolvedRepositoryLogEntry> unfilteredEntries) throws StorageException {
		List<CommitDescriptor> unfilteredCommits = CollectionUtils.map(unfilteredEntries, CommitAssociatedObjectBase::getCommit);
		Set<CommitDescriptor> commitsInPaths = filterCommitsByPaths(paths, unfilteredCommits);
		// An entry is kept only when its commit is one of those returned by the file index; the
		// entries keep their original order.
		return CollectionUtils.filter(unfilteredEntries, (commit) -> commitsInPaths.contains(commit.getCommit()));
	}

	/** Uses the {@link RepositoryLogFileIndex} to get a set of all commits that include one of the given paths. */
	private Set<CommitDescriptor> filterCommitsByPaths(List<String> paths, List<CommitDescriptor> commits) throws StorageException {
		RepositoryLogFileIndex logIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		return logIndex.getCommitsWithEntriesAtPaths(commits, paths);
	}

	/** Maps the {@link RepositoryLogEntry}s to author of the commit. */
	private static LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> mapCommitsToAuthors(List<UserResolvedRepositoryLogEntry> repositoryEntries, UserAliasLookup userAliasLookup) {
		LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> commitsByAuthors = new LinkedHashMap<>();
		for (UserResolvedRepositoryLogEntry entry : repositoryEntries) {
			// Authors are keyed by the alias-resolved string, so raw author names that resolve to
			// the same value share one list; the LinkedHashMap keeps the order in which each key
			// first appears.
			String firstAndLastName = userAliasLookup.resolveAlias(entry.getAuthor());

			if (!commitsByAuthors.containsKey(firstAndLastName)) {
				List<UserResolvedRepositoryLogEntry> entriesOfCurrentAuthor = new ArrayList<>();
				entriesOfCurrentAuthor.add(entry);
				commitsByAuthors.put(firstAndLastName, entriesOfCurrentAuthor);
			} else {
				commitsByAuthors.get(firstAndLastName).add(entry);
			}
		}
		return commitsByAuthors;
	}

	/**
	 * Mutates and returns the given map; callers should not expect the unfiltered grouping to
	 * survive this call.
	 */
	private static LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> filterAuthors(int minimumCommits, LinkedHashMap<String, List<UserResolvedRepositoryLogEntry>> commitsByAuthors) {
		/** Remove generic user, who is the Melnevo import, if there are other commits to show. */
		if (commitsByAuthors.size() > 1) {
			// With only one key, that entry is kept even when it is the import user, so a chart
			// made only of imported commits is still shown.
			commitsByAuthors.remove("Melnevo import");
		}

		/** Remove authors, who made less than minimum amount of commits. */
		commitsByAuthors.values().removeIf(logEntries -> logEntries.size() < minimumCommits);
		return commitsByAuthors;
	}

	/** Sorts the authors based on the specified sorting order and transforms them to the data structure of this service. */
	private static List<AuthorCommits> sortAndTransformAuthors(Map<String, List<UserResolvedRepositoryLogEntry>> filteredEntries
			, ECommitAuthorSortingOrder sortingOrder, UserAliasLookup userAliasLookup) {
		Comparator<AuthorCommits> comparator;
		// sortOrder defaults to TIME, and the default branch handles TIME as well as any other
		// constant.
		switch (sortingOrder) {
			case NUMBER_OF_COMMITS:
				// Ascending, so the authors with the fewest commits come first.
				comparator = Comparator.comparingInt(authorCommits -> authorCommits.getCommits().size());
				break;
			case ALPHABETICALLY:
				// Reverse order on lowercased names puts "bob" before "alice", so the list runs
				// from Z to A.
				comparator =
						Comparator.comparing(authorCommits -> authorCommits.getFullName().toLowerCase(), Collections.reverseOrder());
				break;
			default:
				// Compares the timestamp of the last entry in each author's list, ascending; which
				// entry is last depends on the order in which the log index returned the entries.
				comparator = Comparator.comparing(authorCommits -> CollectionUtils.getLast(authorCommits.getCommits()).getTimestamp());
				break;
		}

		List<AuthorCommits> list = new ArrayList<>();
		filteredEntries.forEach((author, commits) -> {
			// When a user is resolved, their username and full name are used; otherwise the
			// username is null and the grouping key becomes the full name.
			User melnevoUser = userAliasLookup.resolveUserAndSanitize(author);
			if (melnevoUser != null) {
				list.add(new AuthorCommits(melnevoUser.getUsername(), melnevoUser.getFullName(), commits));
			} else {
				list.add(new AuthorCommits(null, author, commits));
			}
		});

		// Sorting happens after the AuthorCommits objects are built because each comparator reads
		// their fields.
		list.sort(comparator);
		return list;
	}

}
