/*
 * Serves a GET endpoint that returns a project's repository log entries for a timestamp window as
 * seen from the branch state given by the `t` parameter. findLogEntriesInRange turns the start and
 * end bounds into plain timestamps, where -1 means no bound. It then resolves the commit and
 * configures the client's filter with analysis-progress revisions, churn and alert indexes and
 * privacy details. Next it dispatches to one of three RepositoryLogIndexUtils queries, chosen by
 * which bounds are present. One UserAliasLookup is shared by filtering and user resolution, and
 * the resolved entries finally go through move detection.
 */
package com.melnevo.service.commits;

import static com.melnevo.service.commits.RepositoryLogIndexUtils.obtainEntriesBetween;
import static com.melnevo.service.commits.RepositoryLogIndexUtils.obtainEntriesForCommitStream;
import static com.melnevo.service.commits.RepositoryLogIndexUtils.obtainEntriesNewerForProgressRepresentation;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.tracking.index.FindingChurnCountIndex;
import com.melnevo.service.commits.RepositoryLogIndexUtils.RepositoryLogIndexQueryParameters;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.shared.data.UserResolvedRepositoryLogEntry;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.engine.service.user.UserResolveUtils;

@Path("api/projects/{project}/repository-log-range")
public class RepositoryLogRangeService extends ApiBase {

	@GET
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	@Operation(summary = "Get repository log entries", description = "Retrieves a specific count of repository log entries after a start timestamp or before an end timestamp. If both start and end timestamp are missing, the newest log entries are returned. If both a start and end timestamp are provided all log entries between the two are returned. The"
			+ " resulting log entries include all log entries from merged commits into the current branch. The current branch and branch state at a point in time are determined by the commit parameter.", tags = {
					"Project" })
	public List<UserResolvedRepositoryLogEntry> findLogEntriesInRange(
			@BeanParam RepositoryLogRangeServiceQueryOptions params,
			@BeanParam RepositoryLogFilter repositoryLogFilter
	)

			throws StorageException {
		// Without a default branch the request ends here with an empty list, before any parameter
		// is resolved or index opened.
		if (!(openCommitDescriptorIndex().isDefaultBranchSet())) {
			return Collections.emptyList();
		}
		// Each bound is -1 when absent or given as Long.MAX_VALUE; with include-bounds a start of
		// 1000 becomes 999.
		long startTimestamp = resolveTimestamp(params.getStartTimestampParameter(), params.isIncludeBounds(), true);
		long endTimestamp = resolveTimestamp(params.getEndTimestampParameter(), params.isIncludeBounds(), false);

		// The resolved commit supplies the branch name for filtering and the branch state for
		// every query below.
		CommitDescriptor commit = resolve(params.getCommitParameter());

		UserAliasLookup userAliasLookup = UserAliasLookup
				.createInstance(getGlobalStorageSystem());
		// The filter is configured inside this call, so it must run before the query that reads
		// the filter.
		RepositoryLogIndexQueryParameters indexQueryParameters = generateIndexQueryParameters(userAliasLookup,
				params.getIsPrivacyAware(), repositoryLogFilter, commit);
		List<RepositoryLogEntry> filteredEntries = applyIndexQueryParameters(startTimestamp, endTimestamp,
				params.getEntryCount(), commit, indexQueryParameters, params.isPreserveNewer());
		List<UserResolvedRepositoryLogEntry> userResolvedEntries = resolveUsers(filteredEntries, userAliasLookup);
		return LogEntryMoveDetector.detectCopiedOrMovedFiles(userResolvedEntries, getProjectStorageSystem());
	}

	/**
	 * Resolves the timestamp parameter while taking into account that it might contain the
	 * {@link Long#MAX_VALUE}
	 */
	private long resolveTimestamp(UnresolvedCommitDescriptor timestampParameter, boolean includeBounds, boolean isStart)
			throws StorageException {
		/*
		 * If we have a large number as timestamp parameter (MAX_VALUE) we can skip the index resolution through {@link
		 * #resolve}
		 */
		long timestamp = -1;
		// An absent bound and Long.MAX_VALUE skip resolution and leave -1.
		if (timestampParameter != null && timestampParameter.getTimestamp().orElse(-1L) != Long.MAX_VALUE) {
			// The widening is skipped when resolution yields -1, so an unresolvable bound stays -1
			// and is treated as absent; an end of 5000 with include-bounds becomes 5001, keeping
			// commits at 5000 inside the half-open range.
			timestamp = resolve(timestampParameter).getTimestamp();
			if (includeBounds && timestamp != -1) {
				/*
				 * Normally, we want to query in the inclusive [a, b]. However, the index does only implement querying
				 * at the boundaries in [a, b) or (a, b]. As Analysis for a progress commit may not take into account
				 * all other commits with the same timestamp we can make the decision to either include or exclude all
				 * commits with the same timestamp as bound.
				 */
				if (isStart) {
					// [t0, ...
					timestamp -= 1L;
				} else {
					// ..., tn]
					timestamp += 1L;
				}
			}
		}
		return timestamp;
	}

	/**
	 * Collects the timestamp of every commit in the analysis progress index as a decimal string;
	 * the set drops duplicates when several progress commits share a timestamp.
	 */
	private HashSet<String> getFilteredRevisions() throws StorageException {
		HashSet<String> filteredRevisions = new HashSet<>();

		for (RevisionAnalysisProgress progress : openProjectIndex(ProjectAnalysisProgressIndex.class,
				null).getProgress()) {
			filteredRevisions.add(Long.toString(progress.getCommit().getTimestamp()));
		}

		return filteredRevisions;
	}

	/**
	 * Resolves the users for entries and sets corresponding {@link org.solmerio.engine.index.shared.CommitDescriptor}
	 * again
	 */
	private static List<UserResolvedRepositoryLogEntry> resolveUsers(List<RepositoryLogEntry> results,
			UserAliasLookup userAliasLookup) {
		List<UserResolvedRepositoryLogEntry> userResolvedEntries = UserResolveUtils
				.resolveRepositoryLogEntryUsers(results, userAliasLookup);
		// Pairs output with input by position, which relies on the resolver returning one entry
		// per input entry in the same order.
		for (int i = 0; i < results.size(); i++) {
			userResolvedEntries.get(i).setCommit(results.get(i).getCommit());
		}
		return userResolvedEntries;
	}

	private RepositoryLogIndexQueryParameters generateIndexQueryParameters(UserAliasLookup userAliasLookup,
			boolean privacyAware, RepositoryLogFilter filter,
			CommitDescriptor commit) throws StorageException {
		// Besides the progress revisions and indexes, the branch of the resolved commit is handed
		// over, presumably for branch-based exclusion in the filter.
		filter.setFilteringOptions(getFilteredRevisions(), openProjectIndex(FindingChurnCountIndex.class, null),
				openProjectIndex(CommitAlertIndex.class, null), userAliasLookup, commit.getBranchName());
		filter.setPrivacyRelatedFilteringInfo(privacyAware, getGlobalStorageSystem(), getPermissions(), getUser());
		// The index, the configured filter and the commit descriptor index travel together so each
		// query helper receives one parameter object.
		return new RepositoryLogIndexQueryParameters(openProjectIndex(RepositoryLogIndex.class, null),
				filter, openCommitDescriptorIndex());
	}

	/**
	 * Runs the provided request parameters against the index
	 */
	private static List<RepositoryLogEntry> applyIndexQueryParameters(long startTimestamp, long endTimestamp,
			int entryCount, CommitDescriptor commit,
			RepositoryLogIndexQueryParameters queryParameters, boolean preserveNewer) throws StorageException {
		// Both bounds set selects a bounded range query, and entryCount is not used then.
		if (endTimestamp != -1 && startTimestamp != -1) {
			return obtainEntriesBetween(startTimestamp, endTimestamp, commit, queryParameters);
		} else if (startTimestamp != -1) {
			// Only a start bound: up to entryCount entries newer than the start are fetched.
			return obtainEntriesNewerForProgressRepresentation(entryCount,
					startTimestamp, commit, queryParameters);
		} else {
			// Only an end bound or no bound: endTimestamp may still be -1 here, and preserveNewer
			// is passed on only in this case.
			return obtainEntriesForCommitStream(entryCount, endTimestamp, commit, queryParameters, preserveNewer);
		}
	}

}
