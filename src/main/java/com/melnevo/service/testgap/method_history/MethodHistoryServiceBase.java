package com.melnevo.service.testgap.method_history;

import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.AssociatedMethodTestInfo;
import com.melnevo.index.testgap.ExecutedMethodIndex;
import com.melnevo.index.testgap.MergedTestInfoIndex;
import com.melnevo.index.testgap.MethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testgap.index.CrossAnnotator;
import com.melnevo.index.testgap.query.TgaRequestUtils;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMethodChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.LineOffsetUtils;

/**
 * Base for services that build the history of one method: its changes, renames or moves, and
 * per-partition test entries, following predecessors across branches.
 */
public abstract class MethodHistoryServiceBase extends ApiBase {

	/** The projects used for cross-project annotation, ordered by priority. */
	protected List<PublicProjectId> crossAnnotationExecutionProjects;

	/** An instance of the Cross Annotation Indexes for certain Projects */
	private PairList<PublicProjectId, ExecutedMethodIndex> projectToCrossAnnotationIndex;

	private CrossAnnotator crossAnnotator;

	/**
	 * The partitions to include method history data from. If null or empty,
	 * include data from all partitions.
	 */
	protected Set<String> partitions;

	/** The {@link RepositoryLogIndex}. */
	protected RepositoryLogIndex repositoryLogIndex;

	/** Alias lookup, used to resolve the email addresses of committers. */
	protected UserAliasLookup userAliasLookup;

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Initializes the {@link CrossAnnotator} into this AbstractService
	 */
	protected void initializeCrossAnnotator(List<PublicProjectId> crossAnnotationProjects)
			throws StorageException {
		// The pair list keeps projects and indexes aligned in priority order.
		// collectMethodHistoryEntries dereferences this field and crossAnnotator, so this method
		// must run before it.
		projectToCrossAnnotationIndex = TgaRequestUtils.getCrossAnnotationIndexes(crossAnnotationProjects,
				ExecutedMethodIndex.class, getIndexLayer());
		List<ExecutedMethodIndex> crossAnnotationIndexes = projectToCrossAnnotationIndex.extractSecondList();
		this.crossAnnotator = CrossAnnotator.createForNonIssueRequest(crossAnnotationIndexes, getProjectStorageSystem());

		this.crossAnnotationExecutionProjects = projectToCrossAnnotationIndex.extractFirstList();
	}

	/**
	 * Collects all method history entries for a method on a certain commit.
	 *
	 * @param uniformPath       the path
	 * @param commit            the commit
	 * @param region            the region of the method.
	 * @param baselineTimestamp the baseline timestamp. Stop collecting history
	 *                          entries here. This is not a hard rule, there may be
	 *                          some changes made before this that are included.
	 * @return the sorted method history entries
	 */
	protected SortedSet<UserResolvedMethodHistoryEntry> collectMethodHistoryEntries(String uniformPath,
			CommitDescriptor commit, OffsetBasedRegion region, long baselineTimestamp) throws StorageException {
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		}
		AssociatedMethodInfo methodInfo = getMethodInfoAtCommit(uniformPath, region, commit);
		if (methodInfo == null) {
			throw new BadRequestException("No method found for given region.");
		}

		// Entries are kept in reverse natural order. getLastTestedTimestamp relies on this,
		// because it takes the first TESTED entry it meets.
		SortedSet<UserResolvedMethodHistoryEntry> entries = new TreeSet<UserResolvedMethodHistoryEntry>()
				.descendingSet();

		Set<ExecutedMethodIndex> crossAnnotationIndexes = new HashSet<>(
				crossAnnotator.getCrossAnnotationExecutedIndexesFor(methodInfo));
		// This narrows the field to the projects whose indexes the annotator returns for this
		// method, in the original priority order. The field therefore reflects the most recent
		// call.
		crossAnnotationExecutionProjects = projectToCrossAnnotationIndex
				.filter((name, index) -> crossAnnotationIndexes.contains(index)).extractFirstList();

		// One past the commit, as the test lookup reads just before its bound; the head stays the head.
		long timestampToStartLookingForTests = commit.cloneWithIncrementedTimestamp().getTimestamp();
		// -1 as the history bound means no lower limit for non-negative timestamps. onlyChanges is
		// false, so renames, moves and branch-external predecessors are also recorded.
		addMethodHistoryEntries(methodInfo, commit.getBranchName(), timestampToStartLookingForTests, -1L, entries, false,
				baselineTimestamp);
		removeAllButNewestTestEntryPerPartitionBetweenChanges(entries);

		return entries;
	}

	/** Returns method history entries for a code change */
	protected SortedSet<UserResolvedMethodHistoryEntry> getMethodHistoryEntriesForMethodLocations(
			CommitDescriptor startCommit, CommitDescriptor endCommit, List<MethodLocation> methods)
			throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class,
				IndexUtils.createReadHistoryAccessOption(endCommit));
		Set<AssociatedMethodInfo> methodInfos = methodInfoIndex.getAssociatedMethodInfosForExactPathsAndRegions(methods,
				true);
		// A StorageException for one method silently drops that method's entries rather than
		// failing the whole request. Each method's tests are pruned before merging, so pruning
		// never spans methods. Entries that compare equal collapse into one in the TreeSet.
		return methodInfos.stream().map(entry -> {
					try {
						return getMethodHistoryEntriesForMethodInfo(entry, endCommit.getBranchName(),
								startCommit.getTimestamp());
					} catch (StorageException e) {
						return null;
					}
				}).filter(Objects::nonNull)
				.peek(MethodHistoryServiceBase::removeAllButNewestTestEntryPerPartitionBetweenChanges)
				.flatMap(Collection::stream).collect(Collectors.toCollection(TreeSet::new)).descendingSet();
	}

	/**
	 * Transforms a current set of history entries (e.g. collected for a single
	 * method via {@link #collectMethodHistoryEntries}) by discarding all backwards
	 * tests we encounter that are not between backwards identity changes (change
	 * when looking backwards from old to new) so that only the newest modified test
	 * between two changes is shown.
	 */
	private static void removeAllButNewestTestEntryPerPartitionBetweenChanges(
			SortedSet<UserResolvedMethodHistoryEntry> entries) {
		ListMap<String, UserResolvedMethodHistoryEntry> currentMethodVersionTestedByPartition = new ListMap<>();
		// The loop iterates over a reordered copy because it removes from entries while iterating.
		// Reversing the descending set restores natural order, so iteration runs old to new.
		SortedSet<UserResolvedMethodHistoryEntry> entriesOrderedFromOldToNew = new TreeSet<>(entries).descendingSet();
		for (UserResolvedMethodHistoryEntry entry : entriesOrderedFromOldToNew) {
			// A change closes the previous method version. The tests collected for that version
			// are pruned before the change itself is considered.
			if (entry.isEntryAddressingChange()) {
				removeSuperfluousTestEntries(entries, currentMethodVersionTestedByPartition);
			}
			if (entry.getMethodChangeType() == EMethodChangeType.TESTED) {
				currentMethodVersionTestedByPartition.add(entry.testPartition, entry);
			}
		}
		// This flushes the tests seen after the last change, which no later change entry would
		// trigger.
		removeSuperfluousTestEntries(entries, currentMethodVersionTestedByPartition);
	}

	private static void removeSuperfluousTestEntries(
			SortedSet<UserResolvedMethodHistoryEntry> entries,
			ListMap<String, UserResolvedMethodHistoryEntry> currentMethodVersionTestedByPartition) {
		currentMethodVersionTestedByPartition.forEach(partitionAndTestEntries -> {
			List<UserResolvedMethodHistoryEntry> allTestEntriesForPartition = partitionAndTestEntries.getValue();
			// A partition's list is never empty, because it only exists after an add. Every entry
			// but the last added, which is the newest, is removed. For example, with tests t1, t2,
			// t3 in one partition, t1 and t2 go and t3 stays.
			List<UserResolvedMethodHistoryEntry> testEntriesWithoutLatest = allTestEntriesForPartition.subList(0,
					allTestEntriesForPartition.size() - 1);
			testEntriesWithoutLatest.forEach(entries::remove);
		});
		// Clearing here makes the next version start with no tests carried over.
		currentMethodVersionTestedByPartition.clear();
	}

	/**
	 * Adds method history entries of the given method and all of its predecessors.
	 *
	 * @param lookForTestsUntil    time stamp until to look for tests
	 * @param lookForHistoryUntil  time stamp until to look for history
	 * @param onlyChanges          if only changes should be considered
	 * @param baselineTimestamp    baseline timestamp
	 * @param branchName           name of the branch for which the method history
	 *                             entry should be added
	 */
	private void addMethodHistoryEntries(AssociatedMethodInfo methodInfo, String branchName,
										 long lookForTestsUntil, long lookForHistoryUntil,
										 Collection<UserResolvedMethodHistoryEntry> entries,
										 boolean onlyChanges, long baselineTimestamp) throws StorageException {
		// Recursion stops once a version was last updated before the history bound.
		if (methodInfo.getLastInfoUpdateCommit().getTimestamp() < lookForHistoryUntil) {
			return;
		}

		List<AssociatedMethodInfo> predecessors = methodInfo.calculatePredecessors(getProjectStorageSystem());

		EMethodChangeType methodChangeType = getMethodChangeType(methodInfo, predecessors, branchName);

		boolean wasRenamedOrMoved = methodRenamedOrMoved(methodInfo, predecessors);
		// Unchanged versions get an entry only if they were renamed or moved and onlyChanges is
		// false.
		if (methodChangeType != EMethodChangeType.UNCHANGED || (wasRenamedOrMoved && !onlyChanges)) {
			AssociatedMethodInfo predecessor = null;
			if (!predecessors.isEmpty()) {
				predecessor = predecessors.get(0);
			}
			entries.add(createMethodHistoryEntry(methodInfo, predecessor, methodChangeType, wasRenamedOrMoved));
		}
		// Test entries are added even for unchanged versions.
		entries.addAll(getMethodTestInfoEntries(lookForTestsUntil, branchName, methodInfo));

		if (!predecessors.isEmpty()) {
			// Versions older than the baseline end the recursion. Their predecessors are then at
			// most listed as HISTORY_ON_BRANCH, without following them further.
			if (methodInfo.getLastInfoUpdateCommit().getTimestamp() >= baselineTimestamp) {
				// Tests for the predecessor are sought only up to the time this version replaced
				// it.
				continueHistory(branchName, methodInfo.getLastInfoUpdateCommit().getTimestamp(), lookForHistoryUntil, entries, onlyChanges, baselineTimestamp, predecessors);
			} else if (!onlyChanges) {
				addBranchExternMethodHistory(predecessors, entries);
			}
		}
	}

	private void continueHistory(String branchName, long lookForTestsUntil, long lookForHistoryUntil, Collection<UserResolvedMethodHistoryEntry> entries, boolean onlyChanges, long baselineTimestamp, List<AssociatedMethodInfo> predecessors) throws StorageException {
		// All but the first handled at the current revision. If requested, we add a branch-external method history entry
		// for their history, but after the first only show changes.
		if (predecessors.size() > 1 && !onlyChanges) {
			// Only the first predecessor is followed recursively. The others appear once each
			// without their own history.
			addBranchExternMethodHistory(predecessors.subList(1, predecessors.size()), entries);
		}

		// The first predecessor may be on a different branch. If so, it may either directly have the same last
		// changed timestamp as its successing method (latest commit on the branch where both MethodInfos are and the successor is on its last changed commit) or a timestamp
		// that is merely near the last changed timestamp (as the successing predecessor was chosen from multiple options).
		// To find the correct test entries, we therefore do the following:
		// Don't change the look for history until timestamp (may have changed on the current branch).
		AssociatedMethodInfo firstParentPredecessor = predecessors.get(0);
		String predecessorBranchName = firstParentPredecessor.getLastInfoUpdateCommit().getBranchName();
		boolean branchSwitch = !branchName.equals(predecessorBranchName);
		if (branchSwitch) {
			// if we have switched branches, we allow a merge threshold and then do not need to look any further for tests
			long mergeThreshold = 100L;
			// Example: a predecessor updated at 1000 gives a bound of 1101. The test lookup reads
			// at the bound minus 1, so tests up to 1100, exactly 100 after the predecessor's
			// commit, are still found.
			lookForTestsUntil = firstParentPredecessor.getLastInfoUpdateCommit().getTimestamp() + mergeThreshold + 1L;
		}
		addMethodHistoryEntries(firstParentPredecessor, predecessorBranchName, lookForTestsUntil, lookForHistoryUntil, entries, onlyChanges, baselineTimestamp);
	}

	private SortedSet<UserResolvedMethodHistoryEntry> getMethodHistoryEntriesForMethodInfo(
			AssociatedMethodInfo methodInfo, String branchName, long lookUntil) throws StorageException {
		SortedSet<UserResolvedMethodHistoryEntry> entries = new TreeSet<UserResolvedMethodHistoryEntry>().descendingSet();

		// The same value is used as the test bound, the history bound and the baseline.
		// onlyChanges is true, so only real changes become history entries.
		long timestampToStartLookingForTests =
				lookUntil; // We look at the state in the old branch, future changes there cannot influence us
		long timestampToStartLookingForHistory =
				lookUntil; // Same here; We therefore use the same parameter for both.
		addMethodHistoryEntries(methodInfo, branchName, timestampToStartLookingForTests, timestampToStartLookingForHistory, entries, true, lookUntil);

		return entries;
	}

	/**
	 * Adds method history for the given predecessors from another branch.
	 * Basically adds all branch-foreign method infos of a given array of method infos
	 * into an list of method history entries.
	 */
	private void addBranchExternMethodHistory(List<AssociatedMethodInfo> predecessorsFromOtherBranch,
											  Collection<UserResolvedMethodHistoryEntry> entries) throws StorageException {
		for (AssociatedMethodInfo predecessorFromOtherBranch : predecessorsFromOtherBranch) {
			entries.add(createMethodHistoryEntry(predecessorFromOtherBranch, null, EMethodChangeType.HISTORY_ON_BRANCH,
					false));
		}
	}

	private UserResolvedMethodHistoryEntry createMethodHistoryEntry(AssociatedMethodInfo methodInfo,
																	@Nullable AssociatedMethodInfo predecessor,
																	EMethodChangeType methodChangeType,
																	boolean wasRenamedOrMoved)
			throws StorageException {
		String uniformPath = methodInfo.getUniformPath();
		OffsetBasedRegion region = methodInfo.getAssociatedRegion();
		CommitDescriptor lastInfoUpdateCommit = methodInfo.getLastInfoUpdateCommit();
		LineBasedRegion lineBasedRegion = getLineBasedRegion(uniformPath, region, lastInfoUpdateCommit);
		int startLine = lineBasedRegion.getStart();
		int endLine = lineBasedRegion.getEnd();
		// Dummy predecessor commits are left out of the parent list.
		ParentedCommitDescriptor commit = new ParentedCommitDescriptor(lastInfoUpdateCommit,
				CollectionUtils.filter(methodInfo.extractPredecessorCommits(),
						parentCommit -> !MethodInfo.isDummyCommit(parentCommit)));

		// lastInfoUpdateCommit always exist in the repository log (no need to cover the case that it is empty)
		RepositoryLogEntryAggregate commitDetails = repositoryLogIndex.getEntry(lastInfoUpdateCommit);
		UserResolvedMethodHistoryEntryBuilder entryBuilder = new UserResolvedMethodHistoryEntryBuilder(
				commit, uniformPath, region, startLine, endLine,
				methodInfo.getMethodName(), commitDetails.toAggregateLogEntryWithPrimaryRepository(),
				methodChangeType);

		if (wasRenamedOrMoved) {
			// This path does not arise from methodRenamedOrMoved, which returns false without
			// predecessors. The entry is then built without origin details.
			if (predecessor == null) {
				LOGGER.error("No predecessor given for " + methodInfo + ", but it was renamed or moved, so a predecessor is required.");
			} else {
				entryBuilder
						.setOriginPath(predecessor.getUniformPath())
						.setOriginMethodName(predecessor.getMethodName());
			}
		}

		return entryBuilder.build(userAliasLookup);
	}

	/**
	 * Returns whether the method has been renamed or moved (not simply changed) compared to its preceding method.
	 */
	private static boolean methodRenamedOrMoved(AssociatedMethodInfo methodInfo,
												List<AssociatedMethodInfo> predecessors) {
		if (predecessors.isEmpty()) {
			return false;
		}
		AssociatedMethodInfo firstPredecessor = predecessors.get(0);
		// Only the first predecessor is compared. Either a different name or a different path
		// counts.
		boolean methodWasRenamed = !firstPredecessor.getMethodName().equals(methodInfo.getMethodName());
		boolean methodWasMoved = !firstPredecessor.getUniformPath().equals(methodInfo.getUniformPath());

		return methodWasRenamed || methodWasMoved;
	}

	/**
	 * determines type of the change
	 */
	private EMethodChangeType getMethodChangeType(AssociatedMethodInfo methodInfo,
												  List<AssociatedMethodInfo> predecessors, String branchName)
			throws StorageException {
		// A method with no predecessor on the current branch counts as ADDED before any
		// predecessor lookup is attempted.
		if (methodInfo.hasNoPredecessorOnCurrentBranch()) {
			return EMethodChangeType.ADDED;
		}
		// first, check if a predecessor is available on the same branch.
		Pair<CommitDescriptor, String> predecessorCommitOnBranchWithKey = methodInfo
				.extractPredecessorInBranch(branchName);

		AssociatedMethodInfo predecessor;
		if (predecessorCommitOnBranchWithKey != null) {
			predecessor = getMethodInfoAtCommit(predecessorCommitOnBranchWithKey);
		} else {
			/*
			 * In the other case that there is no predecessor on the same branch, we
			 * determine the predecessor from which the method of interest inherits from
			 * based on the branch point of that predecessor. As this is the same for all
			 * predecessors, we can simply take the first.
			 */
			List<AssociatedMethodInfo> predecessorsOnOtherBranches = predecessors.stream().filter(
					predecessorOnOtherBranch -> !predecessorOnOtherBranch.getLastInfoUpdateCommit().getBranchName()
							.equals(branchName)).toList();
			// UNKNOWN is returned here, so no MODIFIED or UNCHANGED is guessed.
			if (predecessorsOnOtherBranches.isEmpty()) {
				LOGGER.error("No predecessors found for " + methodInfo + ". Every method is expected to have at least one (dummy) predecessor.");
				return EMethodChangeType.UNKNOWN;
			}
			predecessor = predecessorsOnOtherBranches.get(0);
		}

		// Modification is judged only by differing last-changed timestamps, not by comparing
		// content.
		if (predecessor.getLastChangedTimestamp() != methodInfo.getLastChangedTimestamp()) {
			return EMethodChangeType.MODIFIED;
		}
		return EMethodChangeType.UNCHANGED;
	}

	private AssociatedMethodInfo getMethodInfoAtCommit(Pair<CommitDescriptor, String> commitWithKey)
			throws StorageException {
		String key = commitWithKey.getSecond();
		return getMethodInfoAtCommit(MethodInfoIndex.getUniformPathFromKey(key), MethodInfoIndex.getRegion(key),
				commitWithKey.getFirst());
	}

	private AssociatedMethodInfo getMethodInfoAtCommit(String uniformPath, OffsetBasedRegion region,
													   CommitDescriptor commit) throws StorageException {
		MethodInfoIndex methodInfoIndex = openProjectIndex(MethodInfoIndex.class,
				IndexUtils.createReadHistoryAccessOption(commit));
		return methodInfoIndex.getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(uniformPath, region);
	}

	private List<UserResolvedMethodHistoryEntry> getMethodTestInfoEntries(long endTimestamp, String branchName,
																		   AssociatedMethodInfo methodInfo) throws StorageException {
		long startTimestamp = methodInfo.getLastInfoUpdateCommit().getTimestamp();

		List<UserResolvedMethodHistoryEntry> result = new ArrayList<>();
		// The test lookup uses the path and region read back from this key, not from methodInfo
		// directly.
		String key = MethodInfoIndex.makeKeyFromPathAndRegion(methodInfo);
        String methodName = methodInfo.getMethodName();

		/*
		 * Here we filter out some partitions otherwise we would duplicate
		 * AssociatedMethodTestInfos
		 */
		List<String> partitions = getAllPartitions(branchName);

		/**
		 * We search for the Test Info only up to endTimestamp, so we would not search
		 * for Code Changes made after.
		 */
		HistoryAccessOption historyAccess = HistoryAccessOption.readTimestamp(branchName, endTimestamp - 1);
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class, historyAccess);
		Map<String, CommitDescriptor> latestCommitByPartition = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccess).getPartitionToLastUpdateMap();
		List<AssociatedMethodTestInfo> testInfos = methodLastTestedIndex.getTestInfosForPartitionsAndExactPath(
				partitions, MethodInfoIndex.getUniformPathFromKey(key),
				latestCommitByPartition);

		OffsetBasedRegion region = MethodInfoIndex.getRegion(key);
		// Only tests overlapping the method region and run at or after this version's last update
		// are kept. Sorting newest first lets findFirst below pick the newest test per partition,
		// so each partition adds at most one entry per version.
		List<AssociatedMethodTestInfo> executedMethods = testInfos.stream()
				.filter(info -> info.getAssociatedRegion().overlaps(region) &&
						info.getTimestamp() >= startTimestamp)
				.sorted((e1, e2) -> Long.compare(e2.getTimestamp(), e1.getTimestamp())).toList();

		for (String partition : partitions) {
			AssociatedMethodTestInfo executedMethod = executedMethods.stream()
					.filter(e -> e.getPartition().equals(partition)).findFirst().orElse(null);
			if (executedMethod == null) {
				continue;
			}

			CommitDescriptor testCommit = executedMethod.getCommit();

			MergedTestInfoIndex mergedTestInfoIndex = openProjectIndex(MergedTestInfoIndex.class, null);
			CommitDescriptor testOriginCommit = mergedTestInfoIndex.getTestOriginForCommit(testCommit, key);

			EMethodChangeType changeType = EMethodChangeType.TESTED;
			RepositoryLogEntry entry;
			// With a test origin commit, the log details come from the origin, while the entry
			// stays bound to the test commit. A commit missing from the log gives a dummy entry
			// typed UNKNOWN instead of failing.
			if (testOriginCommit != null) {
				entry = getRepositoryLogEntry(testOriginCommit);
				if (entry == null) {
					LOGGER.error("Could not resolve the test origin commit for " + testCommit + ". The test origin commit " + testOriginCommit + " does not exist in the repository log index.");
					entry = RepositoryLogEntry.createDummyCodeCommitEntry(testOriginCommit);
					changeType = EMethodChangeType.UNKNOWN;
				}
			} else {
				entry = getRepositoryLogEntry(testCommit);
				if (entry == null) {
					LOGGER.error("Could not find entry for test upload in the repository log for timestamp " + executedMethod.getTimestamp() + ".");
					entry = RepositoryLogEntry.createDummyCodeCommitEntry(testCommit);
					changeType = EMethodChangeType.UNKNOWN;
				}
			}

			// Test entries carry no line range, so start and end are 0.
			result.add(new UserResolvedMethodHistoryEntryBuilder(testCommit, executedMethod.getUniformPath(), region, 0,
					0, methodName, entry,
					changeType)
					.setTestPartition(executedMethod.getPartition())
					.setTestOriginCommit(testOriginCommit)
					.build(userAliasLookup));
		}
		return result;
	}

	/**
	 * Returns the {@link RepositoryLogEntry} for the given commit or null if none was found.
	 */
	private RepositoryLogEntry getRepositoryLogEntry(CommitDescriptor commit) throws StorageException {
		RepositoryLogEntryAggregate logEntry = repositoryLogIndex.getEntry(commit);
		if (logEntry != null) {
			return logEntry.toAggregateLogEntryWithPrimaryRepository();
		}
		return null;
	}

	/**
	 * Returns all partitions for this project on the given branch, restricted to
	 * {@link #partitions} if those are set.
	 */
	protected List<String> getAllPartitions(String branchName) throws StorageException {
		MethodLastTestedIndex index = openProjectIndex(MethodLastTestedIndex.class,
				HistoryAccessOption.readHead(branchName));
		List<String> allPartitions = index.getPartitions();
		// A null or empty filter means every partition on the branch.
		if (partitions == null || partitions.isEmpty()) {
			return allPartitions;
		}
		// The index's partition order is kept, and filter names the index does not know are
		// dropped.
		return allPartitions.stream().filter(partitions::contains).collect(Collectors.toList());
	}

	private LineBasedRegion getLineBasedRegion(String uniformPath, OffsetBasedRegion region, CommitDescriptor commit)
			throws StorageException {
		// The file text at the commit's branch and timestamp is what the offsets refer to. Any
		// other text would give wrong line numbers.
		TokenElementIndex tokenElementStore = openProjectIndex(TokenElementIndex.class, "content",
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));

		TokenElementInfo tokenElement = tokenElementStore.getValue(uniformPath);
		LineOffsetConverter lineOffsetConverter = new LineOffsetConverter(tokenElement.getText());

		return LineOffsetUtils.convertToLineRegion(region, lineOffsetConverter);
	}

	protected static long getLastTestedTimestamp(SortedSet<UserResolvedMethodHistoryEntry> entries) {
		Optional<UserResolvedMethodHistoryEntry> latestTestEntry = entries.stream()
				.filter(entry -> entry.getMethodChangeType() == EMethodChangeType.TESTED)
				.findFirst();
		// The result is 0 when no entry is TESTED.
		return latestTestEntry.map(CommitAssociatedObjectBase::getTimestamp).orElse(0L);
	}
}
