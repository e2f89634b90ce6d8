/*
 * Shared logic for finding-blacklist endpoints, covering reads of blacklist entries at a commit
 * and add or remove requests for one blacklist type. Reads open FindingBlacklistIndex with a
 * history option derived from the commit. They can return the entries flagged between two commits
 * or across a merge base, found as a set difference by finding id. Writes first check
 * per-assessment permissions and, for adds, the server's blacklisting options. They then turn the
 * request into blacklist events and store them as one staging commit under a lock, at a timestamp
 * not yet used on the branch. Last, they schedule the change-retriever job for every related
 * project.
 */
package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistChangeRetriever;
import com.melnevo.index.blacklisting.FindingBlacklistCommit;
import com.melnevo.index.blacklisting.FindingBlacklistEvent;
import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.blacklisting.FindingBlacklistStagingIndex;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;
import com.melnevo.index.tracking.index.TrackedFindingsByIdIndex;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.option.BlacklistingOption;
import org.solmerio.engine.index.repository.MergeBaseInfo;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.findings.EFindingBlacklistOperation;
import org.solmerio.engine.service.findings.FindingBlacklistRequestBody;
import org.solmerio.engine.service.shared.data.EFindingBlacklistType;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for blacklisting services.
 */
public class FindingsBlacklistServiceBase extends ApiBase {
	/** Name of the request parameter that indicates which operation to perform. See {@link EFindingBlacklistOperation} */
	public static final String OPERATION_PARAMETER_NAME = "operation";
	/**
	 * Shared description texts for the OpenAPI parameters of subclass endpoints.
	 */
	protected static final String UNKNOWN_BRANCH_ERROR_DESCRIPTION = "Operation is performed on unknown branch.";

	protected static final String FINDING_PARAMETER_DESCRIPTION = "Id of the finding the information is requested for.";
	protected static final String OPERATION_PARAMETER_DESCRIPTION = "Request operation to perform (e.g. add or remove " +
			"blacklisting information).";
	protected static final String MERGE_BASE_KEY_PARAMETER_DESCRIPTION = "Key of a precomputed (using " +
			"the \"merge-requests/parent-info\" endpoint) merge-base info. Should be provided in case the finding delta " +
			"is requested for a (possible) merge request. ";
	protected static final String MERGE_BASE_KEY_PARAMETER_NAME = "merge-base-cache-key";
	protected static final String FROM_PARAMETER_NAME = "from";
	/**
	 * Describes the rule that validateFromAndMergeBaseKeyParameterCombination enforces.
	 */
	protected static final String FROM_PARAMETER_DESCRIPTION = "Commit denoting the start of the flagged finding " +
			"interval, or the source commit in case of a (possible) merge. Must be present when \""
			+ MERGE_BASE_KEY_PARAMETER_NAME + "\" is provided.";
	protected static final String TO_PARAMETER_NAME = "to";
	protected static final String TO_PARAMETER_DESCRIPTION = "Commit denoting the end of the flagged finding " +
			"interval, or the target commit in case of a (possible) merge.";

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Throws BadRequestException in case {@value MERGE_BASE_KEY_PARAMETER_NAME} is present and {@value FROM_PARAMETER_NAME} is not present.
	 */
	protected static void validateFromAndMergeBaseKeyParameterCombination(
			String mergeBaseKey, UnresolvedCommitDescriptor from)
			throws BadRequestException {

		// A null mergeBaseKey allows any from, including null.
		if (mergeBaseKey != null && from == null) {
			throw new BadRequestException(
					String.format("\"%s\" must be provided when \"%s\" is present.", FROM_PARAMETER_NAME,
							MERGE_BASE_KEY_PARAMETER_NAME));
		}
	}

	/**
	 * Returns entries of blacklistType that are flagged at the target but not at the source,
	 * counting only entries whose timestamp is at or after the start timestamp. With neither from
	 * nor a merge-base key, it returns every entry of that type at to.
	 */
	protected @NonNull List<FindingBlacklistInfo> getBlacklistedFindings(
			@Nullable String mergeBaseKey,
			@Nullable UnresolvedCommitDescriptor from, @NonNull UnresolvedCommitDescriptor to,
			@NonNull EFindingBlacklistType blacklistType) throws StorageException {
		CCSMAssert.isNotNull(to, () -> String.format("Expected \"%s\" to be not null", TO_PARAMETER_NAME));
		CCSMAssert.isNotNull(blacklistType,
				() -> String.format("Expected \"%s\" to be not null", "blacklistType"));

		// A from that points at the default branch head is treated as absent. Because this happens
		// before validation, such a from together with a merge-base key is rejected.
		if (from != null && from.isDefaultAtHead()) {
			from = null;
		}

		validateFromAndMergeBaseKeyParameterCombination(mergeBaseKey, from);

		UnresolvedCommitDescriptor source = from;
		UnresolvedCommitDescriptor target = to;
		// For a merge, from is the source branch being merged in, so its flags are the result and
		// to's flags are subtracted. Without a merge key, to's flags are the result and from's are
		// subtracted.
		if (mergeBaseKey != null) {
			source = to;
			target = from;
		}

		// For example, with from=A, to=B and no key, the start is A's timestamp, and the result is
		// entries of B stamped no earlier than A minus any whose id also shows up in A's filtered
		// entries.
		long startTimestamp = getStartTimestamp(mergeBaseKey, source);

		List<FindingBlacklistInfo> flaggedFindings = getFilteredFindingBlacklistInfos(target, startTimestamp,
				blacklistType);
		if (source == null) {
			return flaggedFindings;
		} else {
			// The difference compares finding ids, so an entry with the same id at the source
			// removes the target entry even if its other fields differ.
			return new ArrayList<>(
					CollectionUtils.difference(FindingBlacklistInfo::getFindingId, flaggedFindings,
							getFilteredFindingBlacklistInfos(source, startTimestamp, blacklistType)));
		}
	}

	/**
	 * Picks the timestamp after which flags count: the merge base when a key is given, otherwise
	 * from's resolved commit.
	 */
	private long getStartTimestamp(@Nullable String mergeBaseKey, @Nullable UnresolvedCommitDescriptor from)
			throws StorageException {
		if (mergeBaseKey != null) {
			return getTimestampOfMergeBase(mergeBaseKey);
		} else if (from != null) {
			return resolve(from).getTimestamp();
		}

		// With no lower bound, -1 lets the timestamp filter keep every entry whose timestamp is
		// non-negative.
		return -1;
	}

	private long getTimestampOfMergeBase(@NonNull String mergeBaseKey) throws StorageException {
		// An unknown or expired key is reported as HTTP 410 Gone rather than 404.
		MergeBaseInfo mergeBaseInfo = openProjectIndex(MergeBaseCacheIndex.class, null).getValue(mergeBaseKey)
				.orElseThrow(() -> new WebApplicationException(
						String.format("No merge base info entry found for key \"%s\". Maybe the entry expired?",
								mergeBaseKey), Response.Status.GONE));
		// The branch point is preferred, and the merge base is used only when no branch point is
		// recorded.
		return mergeBaseInfo.getBranchPoint().orElseGet(mergeBaseInfo::getMergeBase).getTimestamp();
	}

	/**
	 * Unlike getBlacklistedFindings, this ignores timestamps and returns the ids of all entries of
	 * the type at the commit.
	 */
	protected List<String> getBlacklistedFindingIds(
			UnresolvedCommitDescriptor commit, EFindingBlacklistType blacklistType)
			throws StorageException {
		List<FindingBlacklistInfo> blacklistInfos = getAllFindingBlacklistInfos(commit);
		return CollectionUtils.filterAndMap(blacklistInfos, blacklistInfo ->
						blacklistInfo.getType() == blacklistType,
				FindingBlacklistInfo::getFindingId);
	}

	protected void performBlacklistingOperation(
			UnresolvedCommitDescriptor commit,
			EFindingBlacklistOperation operation,
			FindingBlacklistRequestBody findingBlacklistRequestBody, EFindingBlacklistType blacklistType)
			throws StorageException, BadRequestException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		TrackedFindingsByIdIndex trackedFindingsByIdIndex = openProjectIndex(TrackedFindingsByIdIndex.class,
				historyAccessOption);
		// Permissions are checked for every finding before any change is made, so a denied finding
		// stops the whole request.
		checkEditBlacklistPermissions(trackedFindingsByIdIndex, findingBlacklistRequestBody.getFindingIds());
		// Any operation other than ADD is handled as a removal.
		if (operation == EFindingBlacklistOperation.ADD) {
			checkAddRequestAgainstServerOption(findingBlacklistRequestBody, blacklistType);
			addFindingsToBlacklist(commit, findingBlacklistRequestBody, trackedFindingsByIdIndex, blacklistType);
		} else {
			FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class,
					historyAccessOption);
			removeFindingsFromBlacklist(commit, findingBlacklistRequestBody.getFindingIds(),
					blacklistIndex, trackedFindingsByIdIndex, blacklistType);
		}
	}

	/**
	 * Checks if the fields of the blacklist request match server requirements
	 *
	 * @throws BadRequestException in case of an invalid request
	 */
	private void checkAddRequestAgainstServerOption(FindingBlacklistRequestBody findingBlacklistRequestBody,
													EFindingBlacklistType blacklistType)
			throws StorageException {
		// Each of the three server option flags independently rejects a matching add request.
		BlacklistingOption blacklistingOption =
				BlacklistingOption.getBlacklistingOption(IndexUtils.openServerOptionIndex(getGlobalStorageSystem()));
		if (blacklistingOption.disableEmptyRationale &&
				StringUtils.isEmpty(findingBlacklistRequestBody.getBlacklistInfo().getRationale())) {
			throw new BadRequestException("Non-empty rationale is required!");
		}
		if (blacklistingOption.disableFalsePositives &&
				blacklistType == EFindingBlacklistType.FALSE_POSITIVE) {
			throw new BadRequestException("Reporting of false positives is disabled for this instance!");
		}
		if (blacklistingOption.disableTolerations &&
				blacklistType == EFindingBlacklistType.TOLERATION) {
			throw new BadRequestException("Reporting of tolerated findings is disabled for this instance!");
		}
	}

	/**
	 * Returns null when the finding has no blacklist entry at the commit. Otherwise it wraps the
	 * entry so user names can be resolved through an alias lookup.
	 */
	protected UserResolvedFindingBlacklistInfo getBlacklistedFindingInfo(
			String findingId, UnresolvedCommitDescriptor commit) throws StorageException {
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class,
				determineHistoryOption(commit));
		FindingBlacklistInfo info = blacklistIndex.getValue(findingId);
		if (info == null) {
			return null;
		}
		return new UserResolvedFindingBlacklistInfo(info, UserAliasLookup.createInstance(getGlobalStorageSystem()));
	}

	protected List<@NonNull FindingBlacklistInfo> getFlaggedFindingsInfos(List<String> findingIds,
																		  UnresolvedCommitDescriptor commit,
																		  EFindingBlacklistType type)
			throws StorageException {
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class,
				determineHistoryOption(commit));
		// Ids without an entry come back as null values and are dropped, so the result can be
		// shorter than findingIds.
		return blacklistIndex.getValues(findingIds).stream()
				.filter(i -> i != null && i.getType() == type)
				.toList();
	}

	/**
	 * Keeps entries of the given type whose timestamp is at or after startTimestamp, as seen at
	 * endCommit.
	 */
	private List<FindingBlacklistInfo> getFilteredFindingBlacklistInfos(UnresolvedCommitDescriptor endCommit, long startTimestamp, EFindingBlacklistType blacklistType)
			throws StorageException {
		return CollectionUtils.filter(getAllFindingBlacklistInfos(endCommit), findingBlacklistInfo ->
				findingBlacklistInfo.getType() == blacklistType &&
						findingBlacklistInfo.getTimestamp() >= startTimestamp
		);
	}

	private List<FindingBlacklistInfo> getAllFindingBlacklistInfos(
			UnresolvedCommitDescriptor commit) throws StorageException {
		FindingBlacklistIndex blacklistIndex = openProjectIndex(FindingBlacklistIndex.class,
				determineHistoryOption(commit));
		// Only the entry values are kept; the finding-id keys are discarded.
		return blacklistIndex.getAllEntries().extractSecondList();
	}

	private void removeFindingsFromBlacklist(
			UnresolvedCommitDescriptor commit, List<String> findingIds,
			FindingBlacklistIndex blacklistIndex, TrackedFindingsByIdIndex trackedFindingsByIdIndex,
			EFindingBlacklistType blacklistType) throws StorageException, BadRequestException {
		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();
		for (String findingId : findingIds) {
			// Unknown ids are skipped with a warning. An id of another blacklist type, however,
			// fails the whole request before anything is stored.
			FindingBlacklistInfo blacklistInfo = getBlacklistedFindingInfo(findingId, commit);
			if (blacklistInfo == null) {
				LOGGER.warn("Request to unblacklist finding " + findingId + ", which is not blacklisted. Skipping");
				continue;
			}
			if (blacklistInfo.getType() != blacklistType) {
				String requiredBlacklistTypeName = blacklistType.getReadableName();
				throw new BadRequestException(
						"Finding " + findingId + " is not of " + requiredBlacklistTypeName + " type. " +
								"This endpoint can only remove findings of " + requiredBlacklistTypeName + " type.");
			}
			// The removed event carries the finding's current uniform path and the entry as stored
			// in the index.
			blacklistEvents.add(FindingBlacklistEvent.createRemovedEvent(findingId, getUser().getUsername(),
					trackedFindingsByIdIndex.getValue(findingId).getLocation().getUniformPath(),
					blacklistIndex.getValue(findingId)));
		}

		createBlackListCommitAndSchedule(commit, blacklistEvents);
	}

	private void addFindingsToBlacklist(
			UnresolvedCommitDescriptor commit, FindingBlacklistRequestBody findingBlacklistRequestBody,
			TrackedFindingsByIdIndex trackedFindingsByIdIndex, EFindingBlacklistType requiredType)
			throws StorageException, BadRequestException {
		List<FindingBlacklistEvent> blacklistEvents = new ArrayList<>();

		// The type is normalized first, then it must match the endpoint's type, so a request for
		// another type is rejected rather than recorded.
		FindingBlacklistInfo blacklistInfo =
				FindingBlacklistInfo.ensureBlacklistTypeSet(findingBlacklistRequestBody.getBlacklistInfo());
		if (blacklistInfo.getType() != requiredType) {
			throw new BadRequestException("Trying to add findings to " + blacklistInfo.getType().getReadableName() +
					" blacklist category. This endpoint provides blacklisting capabilities only for findings of " +
					requiredType.getReadableName() + " type.");
		}

		for (String findingId : findingBlacklistRequestBody.getFindingIds()) {
			// Each finding gets its own copy of the shared blacklist info with its own finding id.
			blacklistEvents.add(FindingBlacklistEvent
					.createAddedEvent(findingId, blacklistInfo.cloneWithNewFindingId(findingId),
							getUser().getUsername(),
							trackedFindingsByIdIndex.getValue(findingId).getLocation().getUniformPath()));
		}
		// All events of one request go into a single staging commit, even when the list is empty.
		createBlackListCommitAndSchedule(commit, blacklistEvents);
	}

	private void createBlackListCommitAndSchedule(
			UnresolvedCommitDescriptor commit, List<FindingBlacklistEvent> blacklistEvents) throws BadRequestException,
			StorageException {
		// A missing commit, or one without a branch name, targets the default branch.
		String branchName = null;
		if (commit != null) {
			branchName = commit.getBranchName().orElse(null);
		}
		if (branchName == null) {
			branchName = getDefaultBranchName();
		}
		Optional<ParentedCommitDescriptor> latestCommit =
				openCommitDescriptorIndex().getLatestCommitForBranch(branchName);
		// The branch must already have at least one commit, or the request is rejected.
		if (!latestCommit.isPresent()) {
			throw new BadRequestException("Performing blacklisting on unknown branch: " + branchName);
		}

		// The lock name is the class name, so every blacklist write obtained from the same lock
		// provider is serialized. This keeps two requests from claiming the same free timestamp.
		Lock lock =
				serviceInfo.getLockProvider().obtainLock(FindingsBlacklistServiceBase.class.getSimpleName());
		lock.lock();
		try {
			// Starts from the current time and moves forward to a timestamp with no existing
			// staging commit.
			long timestamp = findNextUnusedTimestamp(branchName, DateTimeUtils.millisNow());
			FindingBlacklistCommit findingBlacklistCommit = new FindingBlacklistCommit(
					new CommitDescriptor(branchName, timestamp), blacklistEvents);
			storeFindingBlacklistCommitAndScheduleChangeRetriever(findingBlacklistCommit);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Writes the commit into the staging index at its own branch and timestamp, then triggers
	 * processing.
	 */
	private void storeFindingBlacklistCommitAndScheduleChangeRetriever(
			FindingBlacklistCommit findingBlacklistCommit) throws StorageException {
		CommitDescriptor blackListCommit = findingBlacklistCommit.getCommit();
		FindingBlacklistStagingIndex blacklistStagingIndex = openProjectIndex(FindingBlacklistStagingIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp(blackListCommit.getBranchName(),
						blackListCommit.getTimestamp()));
		blacklistStagingIndex.setCommitInfo(findingBlacklistCommit);
		scheduleChangeRetriever();
	}

	private void scheduleChangeRetriever() throws StorageException {
		InternalProjectId currentInternalId = serviceInfo.getInternalId();
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		// One job is scheduled per related project id, each with that project's primary public id.
		for (InternalProjectId projectId : projectIndex.getRelatedInternalProjectIds(currentInternalId)) {
			SchedulerCommunicator.scheduleExternalJob(serviceInfo.getIndexLayer(), new JobDescriptor(projectId,
					getIndexLayer().resolveToPrimaryPublicProjectId(projectId), FindingBlacklistChangeRetriever.class,
					null, "Finding blacklist changed."));
		}
	}

	/**
	 * Assumes the caller holds the blacklist lock, since the check and the later write are not
	 * atomic on their own.
	 */
	private long findNextUnusedTimestamp(String branchName, long timestamp) throws StorageException {
		IStore blacklistStagingStore = openStoreInProject("finding-blacklist-staging",
				FindingBlacklistStagingIndex.class);
		// Advance the timestamp until no staging commit exists for it on the branch
		while (BranchCommitInfoBasedBranchingLayerBase.commitExists(
				BranchCommitInfoBasedBranchingLayerBase.createCommitName(branchName, timestamp),
				blacklistStagingStore)) {
			// For example, if commits already exist at 1000 and 1001, a start of 1000 returns
			// 1002.
			timestamp += 1;
		}
		return timestamp;
	}

	private void checkEditBlacklistPermissions(TrackedFindingsByIdIndex trackedFindingsByIdIndex,
											   List<String> findingIds) throws StorageException {
		// Permissions depend on each finding's assessment: red and yellow findings need their own
		// edit permissions.
		List<TrackedFinding> findings = trackedFindingsByIdIndex.getValues(findingIds);
		for (TrackedFinding finding : findings) {
			switch (finding.getAssessment()) {
				case RED -> getPermissions().checkEditRedBlacklistFindings();
				case YELLOW -> getPermissions().checkEditYellowBlacklistFindings();
				default -> {
					// Other assessments need no extra permission
				}
			}
		}
	}
}
