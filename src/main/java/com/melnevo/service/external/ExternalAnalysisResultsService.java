/*
 * Exposes DELETE endpoints under a project's external-analysis path that remove external analysis
 * uploads for one commit, for one partition, or for any commits matching optional partition,
 * branch and timestamp filters. Matching commits are collected by getCommits from two sources, the
 * commit infos in the external analysis result index and the per-partition commit lists in the
 * status index, and the two lists are merged as a set. deleteCommits then records each commit in
 * the deletion index and schedules a deletion job, so the uploads are removed when that job runs
 * rather than during the request. Every endpoint needs the external-uploads project permission.
 */
package com.melnevo.service.external;

import com.melnevo.index.external.ExternalAnalysisCommitInfo;
import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.ExternalAnalysisResultIndex;
import com.melnevo.index.external.input.DeleteExternalAnalysisResultsTrigger;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Allows to delete external data for a project by commit, partition,
 * branch and/or timestamp.
 */
@Path("api/projects/{project}/external-analysis")
public class ExternalAnalysisResultsService extends ApiBase {

	/** Allows to delete a single external analysis upload. */
	@DELETE
	@Path("commits/{commit}")
	@Operation(summary = "Delete single upload", description = "Allows to delete a single external analysis upload.", tags = {
			"External Analysis"
	})
	@RequiresProjectPermission(value = EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteSingleUpload(
			@Parameter(description = "The commit of the external upload") @PathParam("commit") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// The path commit is resolved to a concrete commit before it is marked; no partition,
		// branch or timestamp filter applies here.
		deleteCommits(List.of(resolve(commit)));
	}

	/** Allows to delete all existing external analysis uploads in a partition. */
	@DELETE
	@Path("partitions/{partition}")
	@Operation(summary = "Delete upload partition", description = "Allows to delete all external analysis uploads of a partition.", tags = {
			"External Analysis"
	})
	@RequiresProjectPermission(value = EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteUploadPartition(
			@Parameter(description = "The partition that should be deleted") @PathParam("partition") String partition)
			throws StorageException {
		// An empty branch set and null timestamps make the commit filter accept everything, so
		// only the partition restricts the match.
		deleteCommits(getCommits(Set.of(partition), Collections.emptySet(), null, null));
	}

	/**
	 * Allows to delete all external analysis uploads of multiple partitions.
	 * Partitions, branches and timestamps can be used to filter which entries
	 * are deleted. If none of them is set, then all existing
	 * external uploads will be deleted.
	 */
	@DELETE
	@Path("commits")
	@Operation(summary = "Delete multiple upload partitions", description = "Allows to delete external analysis uploads of multiple partitions based on branches and timestamps. Deletes all uploads if partitions, branches and timestamps are not set.", tags = {
			"External Analysis"
	})
	@RequiresProjectPermission(value = EProjectPermission.EXTERNAL_UPLOADS)
	public void deleteMultipleUploads(
			@Parameter(description = "The partitions that should be deleted. If not set, commits are deleted from all partitions.") @QueryParam("partition") Set<String> partitions,
			@Parameter(description = "The branches where external analysis uploads should be deleted. If not set, commits are deleted from all branches.") @QueryParam("branch") Set<String> branches,
			@Parameter(description = "The timestamp after external analysis uploads should be deleted (inclusive). If not set, the oldest entries are deleted, otherwise the entries that are between start and end are deleted.") @QueryParam("start") Long startTimestamp,
			@Parameter(description = "The timestamp before external analysis uploads should be deleted (inclusive). If not set, the newest entries are deleted, otherwise the entries that are between start and end are deleted") @QueryParam("end") Long endTimestamp)
			throws StorageException {
		// Query parameters that are absent arrive as empty sets or null, which disables that
		// filter; with none given, every known commit is selected.
		deleteCommits(getCommits(partitions, branches, startTimestamp, endTimestamp));
	}

	/**
	 * Allows to find commits of multiple partitions. Partitions, branches and
	 * timestamps can be used to filter which entries are found. If the sets are
	 * empty and the timestamps are {@code null}, then all existing commits will be returned.
	 */
	private Set<CommitDescriptor> getCommits(Set<String> partitions, Set<String> branches, Long startTimestamp,
			Long endTimestamp) throws StorageException {
		// The same commit filter serves both sources; the partition check is added separately
		// because each source handles partitions differently.
		Predicate<CommitDescriptor> commitFilter = composeCommitFilter(branches, startTimestamp, endTimestamp);

		Predicate<ExternalAnalysisCommitInfo> commitInfoFilter = commitInfo -> commitFilter
				.test(commitInfo.getCommit());
		// An empty partition set means all partitions, so no partition check is added for the
		// result index.
		if (!partitions.isEmpty()) {
			commitInfoFilter = commitInfoFilter.and(commitInfo -> partitions.contains(commitInfo.getPartition()));
		}

		List<CommitDescriptor> commitsByAnalysisResult = getMatchingCommitsByAnalysisResult(
				commitInfoFilter);
		// The status index is asked for commits of the requested partitions, or of all its
		// partitions when none are requested.
		List<CommitDescriptor> commitsByAnalysisStatus = getMatchingCommitsByAnalysisStatus(partitions,
				commitFilter);

		// A commit found in both sources appears once in the result.
		return CollectionUtils.unionSet(commitsByAnalysisResult, commitsByAnalysisStatus);
	}

	/**
	 * Builds a predicate that starts by accepting every commit and is narrowed by each filter that
	 * is present; both timestamp bounds are inclusive, so start 100 and end 200 keep timestamps
	 * 100, 150 and 200 but drop 99 and 201.
	 */
	private static Predicate<CommitDescriptor> composeCommitFilter(Set<String> branches,
			Long startTimestamp, Long endTimestamp) {
		Predicate<CommitDescriptor> commitFilter = commit -> true;

		// An empty branch set keeps commits of all branches.
		if (!branches.isEmpty()) {
			commitFilter = commitFilter.and(commit -> branches.contains(commit.getBranchName()));
		}
		if (startTimestamp != null) {
			// With only a start bound, all commits at or after it are kept.
			commitFilter = commitFilter.and(commit -> startTimestamp <= commit.getTimestamp());
		}
		if (endTimestamp != null) {
			commitFilter = commitFilter.and(commit -> commit.getTimestamp() <= endTimestamp);
		}
		return commitFilter;
	}

	private List<CommitDescriptor> getMatchingCommitsByAnalysisResult(
			Predicate<ExternalAnalysisCommitInfo> filter) throws StorageException {
		IBranchingLayer resultIndex = getProjectStorageSystem().openBranchingLayer(ExternalAnalysisResultIndex.class);
		// All commit infos are loaded and filtered in memory, keeping just the commit of each info
		// that passes.
		List<ExternalAnalysisCommitInfo> commitInfos = ExternalAnalysisResultIndex.loadCommitInfos(resultIndex);
		return CollectionUtils.filterAndMap(commitInfos, filter,
				CommitAssociatedObjectBase::getCommit);
	}

	private List<CommitDescriptor> getMatchingCommitsByAnalysisStatus(Set<String> partitions,
			Predicate<CommitDescriptor> commitFilter) throws StorageException {

		ExternalAnalysisStatusIndex statusIndex = getProjectStorageSystem()
				.openProjectIndex(ExternalAnalysisStatusIndex.class, null);

		// With no partitions requested, every partition name known to the status index is used
		// instead, matching the all-partitions meaning used for the result index.
		if (partitions.isEmpty()) {
			partitions = CollectionUtils.mapToSet(statusIndex.getPartitionInfos(),
					ExternalAnalysisPartitionInfo::getName);
		}

		List<CommitDescriptor> matchingCommits = new ArrayList<>();
		for (String partition : partitions) {
			// The commits of each partition are taken via extractFirstList and filtered by the
			// same branch and timestamp rules; commits from different partitions are appended to
			// one list, so duplicates can occur until the union in getCommits.
			List<CommitDescriptor> commits = statusIndex.getCommitsForPartition(partition).extractFirstList();
			matchingCommits.addAll(CollectionUtils.filter(commits, commitFilter));
		}

		return matchingCommits;
	}

	/**
	 * Marks the passed commits for deletion, and schedules the deletion job.
	 */
	private void deleteCommits(Collection<CommitDescriptor> commits) throws StorageException {
		ExternalAnalysisDeletionIndex externalAnalysisDeletionIndex = openProjectIndex(
				ExternalAnalysisDeletionIndex.class,
				null);
		// Each commit is only marked here; nothing is deleted yet.
		for (CommitDescriptor commit : commits) {
			externalAnalysisDeletionIndex.addCommit(commit);
		}
		// The job is built even when no commit matched, naming
		// DeleteExternalAnalysisResultsTrigger as its trigger with no trigger argument and a fixed
		// description.
		JobDescriptor deleteJob = new JobDescriptor(serviceInfo.getInternalId(),
				serviceInfo.getPrimaryPublicId(), DeleteExternalAnalysisResultsTrigger.class,
				null, "External data deletion triggered by user.");
		// Scheduling comes after the loop, so every mark is written before the job is queued.
		SchedulerCommunicator.scheduleExternalJob(getIndexLayer(), deleteJob);
	}

}
