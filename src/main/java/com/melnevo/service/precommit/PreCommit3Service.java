/*
 * Accepts a user's uploaded file contents for a pre-commit analysis, stores them as a commit on a
 * per-user pre-commit branch, and hands back a Base64 token that names that commit.
 * requestPreCommitAnalysis first resolves the parent branch, the pre-commit branch name, the
 * staging parent and the commit used for change detection. It then filters and limit-checks the
 * upload and either submits it or collects error messages. pollPreCommitResults decodes the same
 * token and waits until the commit is logged and no longer being analyzed, then returns its
 * findings. Each request and each poll outcome is recorded against the token in the global
 * statistics index. clearPreCommitBranch deletes pre-commit branches selected by commit id, parent
 * branch, or user.
 */
package com.melnevo.service.precommit;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.precommit.PreCommitUploadCommit;
import com.melnevo.index.precommit.PreCommitUploadStagingIndex;
import com.melnevo.index.precommit.PrecommitStatisticsIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.index.analysis.IndexFindingUtils;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.instance.ProjectConfiguration;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.ProjectRepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.repository.RepositoryRevisionIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PreCommit3Result;
import org.solmerio.engine.index.shared.PreCommitUploadData;
import org.solmerio.engine.index.shared.RevisionAnalysisProgress;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.system_info.EHealthCheckStatus;
import org.solmerio.engine.index.system_info.ESystemHealthCheck;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.concurrent.ThreadUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Provides access to MelneVo's pre-commit functionality.
 */
@Path("api/projects/{project}/pre-commit3")
public class PreCommit3Service extends PreCommitServiceBase implements IPreCommit3ServiceApi {

	/**
	 * Both durations come from system properties in seconds, defaulting to 10 and 1;
	 * pollPreCommitResults uses their difference as its deadline, so with the defaults a poll
	 * stops checking after about 9 seconds.
	 */
	private static final Duration POLLING_MAX_WAIT = Duration
			.ofSeconds(Integer.getInteger("com.melnevo.pre-commit3.max-polling-wait-seconds", 10));
	private static final Duration POLLING_INTERVAL = Duration
			.ofSeconds(Integer.getInteger("com.melnevo.pre-commit3.polling-interval-seconds", 1));

	/**
	 * Returns a result with a token only when the filtered upload passed the limit and license
	 * checks and produced a non-empty commit. The statistics task is stored even when the token is
	 * null, and current findings are computed in every case.
	 */
	@Override
	public PreCommit3Result requestPreCommitAnalysis(String commitId, String repositoryParentBranchName,
			Map<String, String> uploadData, boolean handleFilePathsCaseInsensitive) throws StorageException {

		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();

		// an invalid parent branch implies that the user provides pre-commit data for
		// a not yet existing branch as input. ideally, in this case the user provides
		// commit id which needs to exist. if parent branch name is not present in repository
		// status we set it to default branch name and continue processing
		if (repositoryParentBranchName == null || !branchExists(repositoryParentBranchName)) {
			// A null or unknown parent branch falls back to the default branch, so the rest of the
			// method always has a branch to resolve commits on.
			repositoryParentBranchName = commitDescriptorIndex.getDefaultBranchName();
		}

		// A given commit id takes precedence over the parent branch in the branch name, so uploads
		// for the same commit by the same user share one pre-commit branch.
		String preCommitBranchName = determinePreCommitBranchName(commitId, repositoryParentBranchName);
		CommitDescriptor baseCommitFromServiceInput = determineBaseCommitFromServiceInput(commitId,
				repositoryParentBranchName, commitDescriptorIndex);
		// The staging parent chains repeated uploads: if the staging layer already holds a commit
		// on this pre-commit branch, the new upload is stacked on it instead of on the base
		// commit.
		CommitDescriptor parentCommit = determineParentCommit(preCommitBranchName, baseCommitFromServiceInput);
		// This parent is taken from the commit descriptor index rather than the staging layer; it
		// is used both for change detection and for reading the current findings.
		CommitDescriptor realParentCommit = determineRealParentCommit(commitDescriptorIndex, preCommitBranchName,
				baseCommitFromServiceInput);

		String token = null;
		List<String> errorMessages = new ArrayList<>();

		// The upload map is replaced by its filtered copy, so conversion, limit checks and the
		// statistics record all see only retained files; exclusion messages go straight into
		// errorMessages.
		uploadData = filterUploadDataWithProjectConfiguration(uploadData, buildShallowProjectConnectorConfigs(),
				errorMessages);

		PreCommitUploadData convertedUploadData = convertUploadData(uploadData);
		List<String> limitViolations = PreCommitLimitsChecker.getLimitViolations(getUser().getUsername(),
				serviceInfo.getPrimaryPublicId(), convertedUploadData, serviceInfo.getGlobalStorageSystem());
		Optional<String> licenseViolation = checkForLicenseViolation();

		// Limit violations take precedence: if there are two limit violations and the license is
		// also critical, only the two "* " lines are reported and the license message is dropped.
		if (!limitViolations.isEmpty()) {
			errorMessages.addAll(CollectionUtils.map(limitViolations, violation -> "* " + violation));
		} else if (licenseViolation.isPresent()) {
			errorMessages.add(ESystemHealthCheck.LICENSE + " " + EHealthCheckStatus.CRITICAL + " - "
					+ licenseViolation.get());
		} else {
			token = submitPreCommitAnalysis(preCommitBranchName, parentCommit, convertedUploadData, realParentCommit,
					handleFilePathsCaseInsensitive);
		}

		String errors = null;
		if (!errorMessages.isEmpty()) {
			// Filter messages and violation messages are joined one per line; errors stays null
			// when nothing was collected.
			errors = StringUtils.concat(errorMessages, "\n");
		}

		openGlobalIndex(PrecommitStatisticsIndex.class)
				.storeNewTask(serviceInfo.getInternalId(), token, getUser(), uploadData, repositoryParentBranchName);

		return new PreCommit3Result(token, errors, determineCurrentFindings(convertedUploadData, realParentCommit));
	}

	/**
	 * Build a shallow config for each connector in the project configuration
	 */
	private @NonNull List<RepositoryConnectorShallowConfig> buildShallowProjectConnectorConfigs()
			throws StorageException {
		// The connector list is read from the project configuration stored in the project's
		// MetaIndex.
		ProjectConfiguration projectConfiguration = openProjectIndex(MetaIndex.class, null)
				.getValue(ProjectConfiguration.class);
		List<ConnectorConfiguration> connectors = projectConfiguration.getConnectors();

		List<RepositoryConnectorShallowConfig> connectorShallowConfigs = new ArrayList<>();

		for (ConnectorConfiguration connector : connectors) {
			// connector types are not always readable names of repository connectors
			if (ERepositoryConnector.findByReadableName(connector.getType()) != null) {
				connectorShallowConfigs.add(new RepositoryConnectorShallowConfig(connector));
			}
		}
		return connectorShallowConfigs;
	}

	/**
	 * Filters the upload data with the include/exclude patterns of the project's connectors and collects a message
	 * for each excluded file.
	 */
	private static Map<String, String> filterUploadDataWithProjectConfiguration(Map<String, String> uploadData,
			List<RepositoryConnectorShallowConfig> connectorShallowConfigs, List<String> fileExclusionMessages) {

		// A file is kept as soon as one eligible connector includes its path and does not exclude
		// its content. Each connector that rejects it adds a message, so a file can collect
		// messages and still be kept by a later connector. If no eligible connector exists, the
		// file is dropped without any message.
		HashMap<String, String> retainedUploadData = new HashMap<>(uploadData.size());
		for (Map.Entry<String, String> entry : uploadData.entrySet()) {
			String uniformPath = entry.getKey();
			String fileContent = entry.getValue();

			for (RepositoryConnectorShallowConfig connectorShallowConfig : connectorShallowConfigs) {
				// Source-library, S3 and Artifactory connectors are skipped entirely, neither
				// including nor excluding a file.
				if (connectorShallowConfig.sourceLibraryConnector ||
						// Do not filter with S3 and Artifactory connectors.
						Objects.equals(connectorShallowConfig.getType(), ERepositoryConnector.S3.getReadableName()) ||
						Objects.equals(connectorShallowConfig.getType(),
								ERepositoryConnector.ARTIFACTORY.getReadableName())) {
					continue;
				}

				if (!connectorShallowConfig.fileIsIncluded(uniformPath)) {
					fileExclusionMessages
							.add("* " + uniformPath + " is excluded by project include/exclude-path pattern.");
					continue;
				}

				// Deleted files carry null content, so only the path patterns can exclude them.
				if (fileContent != null && connectorShallowConfig.isContentExcluded(fileContent)) {
					fileExclusionMessages.add("* " + uniformPath + " is excluded by project content-exclude pattern.");
					continue; // if the file was excluded we no longer check this connector.
				}

				// retain the file; a null content marks a deleted file.
				retainedUploadData.put(uniformPath, fileContent);
				break;
			}
		}
		return retainedUploadData;
	}

	/**
	 * Determines the last known commit on the pre-commit branch or if it does not exist yet the given parent commit.
	 */
	private static CommitDescriptor determineRealParentCommit(CommitDescriptorIndex commitDescriptorIndex,
			String preCommitBranchName, CommitDescriptor baseCommitFromServiceInput) throws StorageException {
		List<ParentedCommitDescriptor> knownCommitOnPreCommitBranch = commitDescriptorIndex
				.getCommitsForBranch(preCommitBranchName);

		// Without any commit on the pre-commit branch, change detection starts from the commit
		// resolved from the service input.
		if (knownCommitOnPreCommitBranch.isEmpty()) {
			return baseCommitFromServiceInput;
		} else {
			return CollectionUtils.getLast(knownCommitOnPreCommitBranch);
		}
	}

	/**
	 * Splits the upload into contents and deletions: a null value marks a deleted path, and every
	 * key is converted to its uniform path string before storing.
	 */
	private static PreCommitUploadData convertUploadData(Map<String, String> uploadData) {
		Map<String, String> uniformPathToContentMap = new HashMap<>();
		List<String> deletedUniformPaths = new ArrayList<>();
		for (var entry : uploadData.entrySet()) {
			UniformPath path = UniformPathCompatibilityUtil.convert(entry.getKey());
			if (entry.getValue() == null) {
				deletedUniformPaths.add(path.toString());
			} else {
				uniformPathToContentMap.put(path.toString(), entry.getValue());
			}
		}
		return new PreCommitUploadData(uniformPathToContentMap, deletedUniformPaths);
	}

	private CommitDescriptor determineParentCommit(String preCommitBranchName, CommitDescriptor baseCommit)
			throws StorageException {
		IBranchingLayer preCommitStagingLayer = getProjectStorageSystem()
				.openBranchingLayer(PreCommitUploadStagingIndex.class);
		// Passing Long.MAX_VALUE asks for the newest commit on the branch regardless of its
		// timestamp; a null result means the branch has no staged commit yet.
		BranchCommitInfo existingCommit = preCommitStagingLayer
				.getNewestCommitBeforeOrAt(preCommitBranchName, Long.MAX_VALUE);
		if (existingCommit != null) {
			return new CommitDescriptor(existingCommit.getBranchName(), existingCommit.getTimestamp());
		}
		return baseCommit;
	}

	private String determinePreCommitBranchName(String commitId, String repositoryParentBranchName) {
		if (commitId != null) {
			return PreCommitUtils.createPreCommit3BranchNameForCommitId(getUser().getUsername(), commitId);
		}
		return PreCommitUtils.createPreCommit3BranchNameForBranchName(getUser().getUsername(),
				repositoryParentBranchName);
	}

	/**
	 * Checks whether the given branch exists within current repository state
	 *
	 * @param repositoryParentBranchName the branch we want to check
	 * @return whether the branch  exists or not
	 * @throws StorageException for potential index access errors
	 */
	private boolean branchExists(String repositoryParentBranchName) throws StorageException {
		ProjectRepositoryChangeIndex projectRepositoryChangeIndex = openProjectIndex(
				ProjectRepositoryChangeIndex.class, null);
		ProjectRepositoryChangeIndex.ProjectRepositoryStatus repositoryStatus = projectRepositoryChangeIndex
				.getRepositoryStatus();
		// Existence is judged only by the branch names in the project's current repository status.
		return repositoryStatus.getBranchNames().contains(repositoryParentBranchName);
	}

	private String submitPreCommitAnalysis(String preCommitBranchName, CommitDescriptor parentCommitForPreCommitUpload,
			PreCommitUploadData uploadData, CommitDescriptor parentForChangeDetermination,
			boolean handleFilePathsCaseInsensitive) throws StorageException {
		PreCommitUploadCommit uploadCommit = determineChangedFilesAndBuildUploadCommit(uploadData,
				parentForChangeDetermination, preCommitBranchName, parentCommitForPreCommitUpload,
				handleFilePathsCaseInsensitive);

		// When no file differs from the parent, nothing is stored or scheduled and the caller gets
		// a null token.
		if (uploadCommit.isEmpty()) {
			return null;
		}

		storePreCommitDataAndSchedulePreCommitUploadChangeRetriever(uploadCommit);

		return encodeToken(uploadCommit.getCommit());
	}

	private static String encodeToken(CommitDescriptor commit) {
		// The token is the commit's service-call text encoded as UTF-8 and then Base64, and
		// decodeToken reverses exactly these steps.
		return Base64.getEncoder().encodeToString(commit.toServiceCallFormat().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads content and findings as of the real parent's branch and timestamp, for uploaded
	 * non-deleted files only. The two lookups are matched by list position i. Files with no stored
	 * content or no findings are skipped, and the rest have their finding locations moved from the
	 * stored text onto the uploaded text.
	 */
	private List<TrackedFinding> determineCurrentFindings(PreCommitUploadData uploadData, CommitDescriptor realParent)
			throws StorageException {
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(realParent.getBranchName(),
				realParent.getTimestamp());
		BasicTokenElementIndex contentIndex = openProjectIndex(BasicTokenElementIndex.class, historyAccess);
		TrackedFindingsIndex findingsIndex = openProjectIndex(TrackedFindingsIndex.class, historyAccess);

		List<String> paths = new ArrayList<>(uploadData.getUniformPathToContentMap().keySet());
		List<BasicTokenElementInfo> currentContent = contentIndex.getValues(paths);
		List<ArrayList<TrackedFinding>> currentFindings = findingsIndex.getValues(paths);

		List<TrackedFinding> findings = new ArrayList<>();
		for (int i = 0; i < paths.size(); i++) {
			if (CollectionUtils.isNullOrEmpty(currentFindings.get(i)) || currentContent.get(i) == null) {
				continue;
			}
			LocationAdjuster adjuster = new LocationAdjuster(currentContent.get(i).getText(),
					uploadData.getUniformPathToContentMap().get(paths.get(i)));
			findings.addAll(IndexFindingUtils.adjustFindingLocations(adjuster, currentFindings.get(i)));
		}
		return findings;
	}

	private CommitDescriptor determineBaseCommitFromServiceInput(String commitId, String repositoryParentBranchName,
			CommitDescriptorIndex commitDescriptorIndex) throws BadRequestException, StorageException {
		// A commit id that is unknown to the revision index is not an error; it falls through to
		// the latest commit on the parent branch.
		if (commitId != null) {
			RepositoryRevisionIndex repositoryRevisionIndex = getProjectStorageSystem()
					.openProjectIndex(RepositoryRevisionIndex.class, null);
			Optional<CommitDescriptor> commit = repositoryRevisionIndex.getFirstCommit(commitId);
			if (commit.isPresent()) {
				return commit.get();
			}
		}

		// A parent branch without any commit is rejected with a BadRequestException naming the
		// branch.
		return pickFirstFinishedCommit(commitDescriptorIndex.getLatestCommitForBranch(repositoryParentBranchName)
				.orElseThrow(() -> new BadRequestException(
						"Could not find any commits on branch " + repositoryParentBranchName)), commitDescriptorIndex);
	}

	/**
	 * There are three outcomes: an error result when the staged commit is gone, the same token
	 * with no findings when results are not ready before the deadline, and a null token with
	 * findings once the task is terminated as successful.
	 */
	@Override
	public PreCommit3Result pollPreCommitResults(String token) throws StorageException {
		CommitDescriptor commit = decodeToken(token);
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(commit.getBranchName(),
				commit.getTimestamp());

		// We first check that the pre-commit branch still exists and contains this commit
		PreCommitUploadStagingIndex stagingIndex = openProjectIndex(PreCommitUploadStagingIndex.class, historyAccess);
		PreCommitUploadCommit commitInfo = stagingIndex.getCommitInfo();
		// A token whose commit is no longer the staging index's commit at that timestamp is
		// treated as purged, and the statistics task is terminated with that reason.
		if (commitInfo == null || !commitInfo.getCommit().equals(commit)) {
			openGlobalIndex(PrecommitStatisticsIndex.class).terminateTask(serviceInfo.getInternalId(), token, getUser(),
					PrecommitStatisticsIndex.EPrecommitTaskTerminationReason.PRECOMMIT_BRANCH_PURGED);
			return new PreCommit3Result(null, "Pre-commit data no longer present (might have been purged)!", null);
		}

		// Subtracting one interval keeps the final sleep inside the maximum wait; with the
		// defaults the deadline is now plus 9000 ms.
		long maxTime = System.currentTimeMillis() + POLLING_MAX_WAIT.minus(POLLING_INTERVAL).toMillis();
		while (!preCommitResultsReady(commit)) {
			if (System.currentTimeMillis() > maxTime) {
				openGlobalIndex(PrecommitStatisticsIndex.class).logPollingEvent(serviceInfo.getInternalId(), token,
						getUser());
				// Returning the token again with no errors and no findings tells the client to
				// poll once more.
				return new PreCommit3Result(token, null, null);
			}
			ThreadUtils.sleep(POLLING_INTERVAL.toMillis());
		}

		List<String> paths = new ArrayList<>();
		// Only new and changed files are queried, so deleted files never contribute findings.
		paths.addAll(commitInfo.getNewFiles().extractFirstList());
		paths.addAll(commitInfo.getChangedFiles().extractFirstList());

		TrackedFindingsIndex findingsIndex = getProjectStorageSystem()
				.openProjectIndex(TrackedFindingsIndex.class, historyAccess);
		List<TrackedFinding> allFindings = new ArrayList<>();
		for (ArrayList<TrackedFinding> findings : findingsIndex.getValues(paths)) {
			// Paths without a findings entry yield null and are skipped.
			if (findings == null) {
				continue;
			}
			allFindings.addAll(findings);
		}

		openGlobalIndex(PrecommitStatisticsIndex.class).terminateTask(serviceInfo.getInternalId(), token, getUser(),
				PrecommitStatisticsIndex.EPrecommitTaskTerminationReason.SUCCESSFUL_TERMINATION);

		// A null token in the result marks the task as finished.
		return new PreCommit3Result(null, null, allFindings);
	}

	/**
	 * Decodes the pre-commit analysis result token into a tracking reference that
	 * allows identifying the analysis progress.
	 */
	@VisibleForTesting
	static CommitDescriptor decodeToken(String token) {
		// A token that is not valid Base64 makes the decoder throw an IllegalArgumentException
		// before any index is touched.
		return CommitDescriptor
				.fromServiceCallFormat(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8));
	}

	/**
	 * Only if we find the commit in the repository log and no analysis is in progress
	 * for it we claim the pre-commit results are fully present.
	 */
	private boolean preCommitResultsReady(CommitDescriptor commit) throws StorageException {
		RepositoryLogIndex logIndex = getProjectStorageSystem().openProjectIndex(RepositoryLogIndex.class, null);
		if (logIndex.getEntry(commit) == null) {
			return false;
		}

		// Readiness requires both conditions: the commit must be present in the repository log and
		// absent from every in-progress analysis, compared by CommitDescriptor equality.
		Set<CommitDescriptor> commitsInProgress = CollectionUtils
				.mapToSet(openProjectIndex(ProjectAnalysisProgressIndex.class, null).getProgress(),
						RevisionAnalysisProgress::getCommit);

		return !commitsInProgress.contains(commit);
	}

	@Override
	public void clearPreCommitBranch(String commitId, String repositoryParentBranchName) throws StorageException {
		// The selectors take precedence in order: a commit id deletes one branch, otherwise a
		// parent branch deletes one branch, and with neither given every pre-commit3 branch of the
		// current user is deleted.
		if (commitId != null) {
			deletePreCommitBranch(
					PreCommitUtils.createPreCommit3BranchNameForCommitId(getUser().getUsername(), commitId));
		} else if (repositoryParentBranchName != null) {
			deletePreCommitBranch(PreCommitUtils.createPreCommit3BranchNameForBranchName(getUser()
					.getUsername(), repositoryParentBranchName));
		} else {
			IBranchingLayer preCommitStagingLayer = getProjectStorageSystem()
					.openBranchingLayer(PreCommitUploadStagingIndex.class);
			Set<String> allPreCommitBranches = CollectionUtils
					.mapToSet(preCommitStagingLayer.getCommitInfos(),
							BranchCommitInfo::getBranchName);

			for (String preCommitBranch : allPreCommitBranches) {
				// Branches of other users and branches that are not pre-commit3 branches are left
				// untouched in the delete-all case.
				if (PreCommitUtils.isPreCommit3BranchName(preCommitBranch) && getUser().getUsername()
						.equals(PreCommitUtils.extractPreCommitUserName(preCommitBranch))) {
					deletePreCommitBranch(preCommitBranch);
				}
			}
		}
	}

	private Optional<String> checkForLicenseViolation() throws StorageException {
		Pair<EHealthCheckStatus, String> licenseStatus = ESystemHealthCheck.LICENSE
				.performCheck(serviceInfo.getIndexLayer());
		// Only a CRITICAL license status counts as a violation, and its message is the second
		// element of the check's pair.
		if (licenseStatus.getFirst() == EHealthCheckStatus.CRITICAL) {
			return Optional.of(licenseStatus.getSecond());
		}
		return Optional.empty();
	}
}
