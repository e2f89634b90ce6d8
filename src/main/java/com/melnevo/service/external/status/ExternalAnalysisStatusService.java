/*
 * Read-only endpoints that report upload state per partition and per commit, overlaying deletion
 * information from a separate deletion index on the stored status. getUploads loads a partition's
 * short statuses and asks the deletion index in one call which of those commits are marked for
 * deletion. It stores that set in the commitsMarkedForDeletion field and then builds each commit
 * status from it, so collectDeletionInfos must run before getCommitStatusWithDeletion.
 * getUploadCommitDetails loads the full status of one commit, attaches its report archive infos
 * when present and appends a deletion step if the commit is marked.
 */
package com.melnevo.service.external.status;

import com.melnevo.index.external.ExternalAnalysisDeletionIndex;
import com.melnevo.index.external.status.EExternalAnalysisProcessingStatus;
import com.melnevo.index.external.status.ExternalAnalysisPartitionInfo;
import com.melnevo.index.external.status.ExternalAnalysisProcessingStepInfo;
import com.melnevo.index.external.status.ExternalAnalysisShortStatusInfo;
import com.melnevo.index.external.status.ExternalAnalysisStatusIndex;
import com.melnevo.index.external.status.ExternalAnalysisStatusInfo;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveIndex;
import org.solmerio.engine.index.resource.ExternalAnalysisReportArchiveInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** Service for checking the status of running and finished uploads. */
@Path("api/projects/{project}/external-analysis/status")
public class ExternalAnalysisStatusService extends ApiBase {

	/** The set of commits that are marked for deletion. */
	private Set<CommitDescriptor> commitsMarkedForDeletion;

	/** Returns a list of all data partitions in the project. */
	@GET
	@Path("partitions")
	@Operation(summary = "Get partitions", description = "Returns the list of external upload partitions in " +
			"this project.", tags = "External Analysis")
	@RequiresProjectPermission({ EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.VIEW })
	public List<ExternalAnalysisPartitionInfo> getPartitions() throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		return statusIndex.getPartitionInfos();
	}

	/**
	 * Returns a list of all uploads in the given partition. Each item contains the commit, status, upload details, and
	 * timestamp of the uploads.
	 */
	@GET
	@Path("partitions/{partition}")
	@Operation(summary = "Get uploads", description = "Returns the uploads for a given partition.", tags = "External Analysis")
	@RequiresProjectPermission({ EProjectPermission.EXTERNAL_UPLOADS, EProjectPermission.VIEW })
	public List<ExternalAnalysisCommitStatus> getUploads(
			@PathParam(value = "partition") String partition) throws StorageException {
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class, null);
		List<ExternalAnalysisCommitStatus> result = new ArrayList<>();

		PairList<CommitDescriptor, ExternalAnalysisShortStatusInfo> commitsForPartition = statusIndex.getCommitsForPartition(
				partition);
		// Only the commit keys of the pair list are passed on, so the deletion index is queried
		// once for the whole partition rather than once per commit.
		collectDeletionInfos(commitsForPartition.getFirstList());

		// getCommitStatusWithDeletion reads the field set on the line above. Without that call the
		// field would still be null on first use, and contains would throw NullPointerException.
		commitsForPartition.forEach((commit, status) -> result.add(getCommitStatusWithDeletion(commit, status)));

		// Results are built in the index's order and then reversed; commits A, B, C from the index
		// come back as C, B, A.
		return CollectionUtils.reverse(result);
	}

	/** Collect deletion information of the given list of commits. */
	private void collectDeletionInfos(List<CommitDescriptor> commits) throws StorageException {
		ExternalAnalysisDeletionIndex deletionIndex = openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		// The field is overwritten on each call, so the set reflects the last partition queried on
		// this instance.
		commitsMarkedForDeletion = deletionIndex.findCommitsMarkedForDeletion(commits);
	}

	/** Returns a commit status based on the provided information. Includes deletion info. */
	private ExternalAnalysisCommitStatus getCommitStatusWithDeletion(CommitDescriptor commit,
																	 ExternalAnalysisShortStatusInfo status) {
		// A marked commit keeps its errors flag, message, upload flag and upload timestamp, but
		// its processing status is replaced by DELETING. Unmarked commits copy the stored short
		// status as is.
		if (commitsMarkedForDeletion.contains(commit)) {
			return new ExternalAnalysisCommitStatus(commit, status.hasErrors(), status.getMessage(),
					EExternalAnalysisProcessingStatus.DELETING, status.isUpload(), status.getUploadTimestamp());
		} else {
			return new ExternalAnalysisCommitStatus(commit, status);
		}
	}

	/** Returns the current state of upload processing for the given commit. */
	@GET
	@Path("commits/{commit}")
	@Operation(summary = "Get upload commit details", description = "Returns the details for a given " +
			"upload commit.", tags = "External Analysis")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public ExternalAnalysisStatusInfo getUploadCommitDetails(
			@PathParam(value = "commit") String commitAsString) throws StorageException {
		CommitDescriptor commit = parseCommit(commitAsString);
		ExternalAnalysisStatusIndex statusIndex = openProjectIndex(ExternalAnalysisStatusIndex.class,
				null);
		ExternalAnalysisStatusInfo status = statusIndex.getStatus(commit);
		if (status == null) {
			// An unknown commit gives a bare 404 before any archive or deletion lookup is made.
			throw new NotFoundException();
		}

		ExternalAnalysisReportArchiveIndex reportArchiveIndex = openProjectIndex(
				ExternalAnalysisReportArchiveIndex.class, null);
		List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = reportArchiveIndex.getReportArchiveInfos(commit);
		// A commit without archived reports yields null here. Its status is still returned, just
		// without the archive infos that the download endpoint's report index refers to.
		if (reportArchiveInfos != null) {
			status.addReportArchiveInfos(reportArchiveInfos);
		}
		// The returned status object is changed in place: archive infos and the optional deletion
		// step are added to what the status index returned.
		addDeletionStepIfExists(status);
		return status;
	}

	/**
	 * Checks for the presence of a deletion operation for the current commit. If there is no deletion information
	 * available, nothing is added.
	 */
	private void addDeletionStepIfExists(ExternalAnalysisStatusInfo statusInfo) throws StorageException {
		ExternalAnalysisDeletionIndex deletionIndex = openProjectIndex(ExternalAnalysisDeletionIndex.class, null);
		boolean isCommitMarkedForDeletion = deletionIndex.isCommitMarkedForDeletion(statusInfo.getCommit());
		// Only a marked commit gains an extra DELETING step, stamped with the deletion time read
		// from the same deletion index; unmarked commits get no added step.
		if (isCommitMarkedForDeletion) {
			statusInfo.addProcessingStep(
					new ExternalAnalysisProcessingStepInfo(EExternalAnalysisProcessingStatus.DELETING, false,
							deletionIndex.getDeletionTimeForCommit(statusInfo.getCommit())));
		}
	}
}
