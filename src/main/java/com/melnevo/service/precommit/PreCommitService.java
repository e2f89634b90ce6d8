package com.melnevo.service.precommit;

import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Exposes the functionality to process a pre-commit, which means to create an intermediate result without having to commit
 * the files.
 */
@Path("api/projects/{project}/pre-commit")
public class PreCommitService extends PreCommitServiceBase implements IPreCommitServiceApi {

	@Override
	public FindingDelta pollPreCommitResults() throws StorageException {
		// The branch name comes only from the username, so each user has one pre-commit branch and
		// polling returns the result of that user's latest upload.
		String preCommitBranchName = PreCommitUtils.createLegacyPreCommitBranchName(getUser().getUsername());
		return getPreCommitResult(preCommitBranchName);
	}

	@Override
	public Response processPreCommit(
			UnresolvedCommitDescriptor unresolvedBaseCommit,
			PreCommitUploadData uploadData,
			boolean handleFilePathsCaseInsensitive) throws StorageException {

		// The parent is resolved before anything is stored. An unknown parent fails with 400 and
		// leaves the user's previous pre-commit in place.
		ParentedCommitDescriptor parentCommit = getParentCommit(resolve(unresolvedBaseCommit));

		putPreCommitData(parentCommit, uploadData, handleFilePathsCaseInsensitive);
		String preCommitBranchName = PreCommitUtils.createLegacyPreCommitBranchName(getUser().getUsername());
		// Analysis runs asynchronously. 202 Accepted with the branch name as plain text tells the
		// client to poll for results.
		return Response.accepted(preCommitBranchName).type(MediaType.TEXT_PLAIN_TYPE).build();
	}

	/**
	 * Returns the findings processed in the pre-commit. If the analysis is not finished yet, an exception is thrown
	 * to indicate that the client should retry.
	 */
	private FindingDelta getPreCommitResult(String preCommitBranchName) throws StorageException {
		Optional<? extends CommitDescriptor> commit = getPreCommitIfAnalyzed(preCommitBranchName);
		if (commit.isEmpty()) {
			// 404 here means "not yet". Clients treat it as a signal to retry, not as a missing
			// resource.
			throw new NotFoundException("Analysis is not finished yet!");
		}

		FindingChurnListIndex churnListIndex = openProjectIndex(FindingChurnListIndex.class, null);

		// The entry may be null. convertToDelta turns that into an empty delta.
		FindingChurnList churn = churnListIndex.getEntry(commit.get());

		return convertToDelta(churn);
	}

	private Optional<? extends CommitDescriptor> getPreCommitIfAnalyzed(String preCommitBranchName)
			throws StorageException {
		BranchAnalysisStateIndex analysisStateIndex = openProjectIndex(BranchAnalysisStateIndex.class, null);
		AnalysisState analysisState = analysisStateIndex.getAnalysisState(preCommitBranchName);
		// A null state means the branch has no recorded analysis. Only LIVE_ANALYSIS counts as
		// finished.
		if (analysisState == null || analysisState.getState() != EAnalysisState.LIVE_ANALYSIS) {
			return Optional.empty();
		}

		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class,
				HistoryAccessOption.readHead(preCommitBranchName));
		PreCommitUploadCommit preCommit = stagingIndex.getCommitInfo();
		// Matching timestamps tie the live state to the currently staged upload. Otherwise a state
		// left over from an earlier upload on the same branch would be reported as this upload's
		// result.
		if (preCommit != null && preCommit.getCommit().getTimestamp() == analysisState.getTimestamp()) {
			return Optional.of(preCommit.getCommit());
		}
		return Optional.empty();
	}

	private static FindingDelta convertToDelta(FindingChurnList findingChurn) {
		// No churn entry for an analyzed pre-commit is reported as "no changes", not as an error.
		if (findingChurn == null) {
			return FindingDelta.createWithoutSummary(
					Collections.emptyList(),
					Collections.emptyList(),
					Collections.emptyList());
		}
		return FindingDelta.createWithoutSummary(
				findingChurn.getAddedFindings(),
				findingChurn.getFindingsInChangedCode(),
				findingChurn.getRemovedFindings());
	}

	private void putPreCommitData(ParentedCommitDescriptor parentCommit, PreCommitUploadData uploadData,
								  boolean handleFilePathsCaseInsensitive)
			throws StorageException {
		// Limits are checked before the rollback, so an oversized upload is rejected without
		// discarding the user's previous pre-commit.
		List<String> limitViolations = PreCommitLimitsChecker
				.getLimitViolations(getUser().getUsername(), serviceInfo.getPrimaryPublicId(),
						uploadData, serviceInfo.getGlobalStorageSystem());
		if (!limitViolations.isEmpty()) {
			// Each violation becomes its own line prefixed with "* ". For example, two violations
			// give two bullet lines.
			String violations = StringUtils
					.prefixLines(StringUtils.concat(limitViolations, StringUtils.LINE_SEPARATOR), "* ", true);
			throw new WebApplicationException(violations, Response.Status.REQUEST_ENTITY_TOO_LARGE);
		}

		prepareDataAndScheduleAnalysis(parentCommit, uploadData, handleFilePathsCaseInsensitive);
	}

	/**
	 * Stores the given uploaded {@link PreCommitUploadData} after rolling back all previously committed data
	 *
	 * @param handleFilePathsCaseInsensitive if set to true one additional lookup per file which has not uniform path is
	 *                                       made, in order to
	 *                                       resolve paths which are provided in wrong casing by the editors.
	 */
	private void prepareDataAndScheduleAnalysis(ParentedCommitDescriptor parentCommit, PreCommitUploadData uploadData,
												boolean handleFilePathsCaseInsensitive)
			throws StorageException {

		// The old staging branch is deleted first so the new upload is not layered on files from a
		// previous upload.
		performRollback();

		// basically a simple commit and push to the staging branch
		PreCommitUploadCommit uploadCommit = determineChangedFilesAndBuildUploadCommit(uploadData, parentCommit,
				PreCommitUtils.createLegacyPreCommitBranchName(getUser().getUsername()),
				parentCommit, handleFilePathsCaseInsensitive);
		this.storePreCommitDataAndSchedulePreCommitUploadChangeRetriever(uploadCommit);
	}

	/**
	 * Discards all files that are currently committed in the PreCommit project
	 */
	private void performRollback() throws StorageException {
		String preCommitBranch = PreCommitUtils.createLegacyPreCommitBranchName(getUser().getUsername());
		deletePreCommitBranch(preCommitBranch);
	}

	/**
	 * Resolves the parent commit uploaded by the client to the actual commit in Melnevo that the pre-commit is
	 * branching off from.
	 */
	private ParentedCommitDescriptor getParentCommit(CommitDescriptor uploadedParent)
			throws StorageException {
		CommitDescriptorIndex commitDescriptorIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<CommitDescriptor> actualParent = commitDescriptorIndex
				.getFirstActualCommitBeforeOrAt(uploadedParent, 0L);
		// Fails with 400 when no commit at or before the uploaded parent exists in the project.
		return pickFirstFinishedCommit(
				commitDescriptorIndex.getCommit(actualParent
						.orElseThrow(() -> new BadRequestException(
								"Could not find commit in Melnevo for given parent : " + uploadedParent))),
				uploadedParent, commitDescriptorIndex);
	}

	/**
	 * If the given uploaded parent is "HEAD", commits which are not yet analyzed are skipped in order to provide a more
	 * correct reference commit for the diff-relation computation. Otherwise the given commit is returned unchanged.
	 */
	private ParentedCommitDescriptor pickFirstFinishedCommit(
			ParentedCommitDescriptor commit,
			CommitDescriptor uploadedParent, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {
		// Only a HEAD upload skips commits still being analyzed. An explicitly named commit is
		// used as given.
		if (!uploadedParent.isHeadCommit()) {
			return commit;
		}

		return pickFirstFinishedCommit(commit, commitDescriptorIndex);
	}
}
