package com.melnevo.service.testimpact;

import com.google.common.collect.ImmutableSet;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ExecutionUnitIndex;
import com.melnevo.index.testimpact.ImpactReason;
import com.melnevo.index.testimpact.ImpactedTestsIndex;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;
import com.melnevo.index.testimpact.TestLinks;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.tests.TestQueryIndex;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.index.run.progress.AnalysisState;
import org.solmerio.engine.index.run.progress.BranchAnalysisStateIndex;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestHistoryIndex;
import org.solmerio.engine.index.tests.TestImplementationPathToExecutionPathIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.sourcecode.coverage.ExecutionUnit;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Reads the data for test impact analysis and test prioritization from the project indexes. Except
 * for the branch analysis state and the test query index, every index is read as of the end
 * commit.
 */
public class TiaDataRetriever {

	/** The identifier for the partition that is given to newly found tests. */
	private static final String NEW_TESTS_PARTITION = "new_tests_partition";

	private final TiaDataRetrieverOptions requestOptions;

	private final TestImplementationIndex testImplementationIndex;

	private final ExecutionUnitIndex executionUnitIndex;

	private final TestExecutionIndex testExecutionIndex;

	private final TestLinksIndex testLinksIndex;

	private final TestQueryIndex testQueryIndex;

	private final TestImplementationPathToExecutionPathIndex testImplementationPathToExecutionPathIndex;

	private final CoverageUnitToMethodsMapIndex testsToMethodsMapIndex;
	private final ImpactedTestsIndex impactedTestsIndex;

	private final BranchAnalysisStateIndex branchAnalysisStateIndex;

	/**
	 * All tests that are available for execution, keyed by uniform path. Will be
	 * null if no available tests were given.
	 */
	private final Map<String, TestWithClusterId> testsAvailableForExecution;
	private final TestHistoryIndex testHistoryIndex;
	private final CommitResolvingStorageSystem projectStorageSystem;
	private final GlobalStorageSystem globalStorageSystem;
	private final User user;

	public TiaDataRetriever(TiaDataRetrieverOptions requestOptions, GlobalStorageSystem globalStorageSystem,
							CommitResolvingStorageSystem projectStorageSystem,
							User user) throws StorageException {

		this(requestOptions, null, globalStorageSystem, projectStorageSystem, user);
	}

	public TiaDataRetriever(TiaDataRetrieverOptions requestOptions,
			List<TestWithClusterId> availableTests, GlobalStorageSystem globalStorageSystem,
			CommitResolvingStorageSystem projectStorageSystem,
							User user) throws StorageException {

		// Built once from the end commit and shared by the history-aware indexes, so they all see
		// the same state.
		HistoryAccessOption historyAccessOption = IndexUtils
				.createReadHistoryAccessOption(requestOptions.getEndCommit());

		this.requestOptions = requestOptions;

		this.projectStorageSystem = projectStorageSystem;
		this.globalStorageSystem = globalStorageSystem;
		this.user = user;

		this.testImplementationIndex = projectStorageSystem.openProjectIndex(TestImplementationIndex.class,
				historyAccessOption);
		this.executionUnitIndex = projectStorageSystem.openProjectIndex(ExecutionUnitIndex.class, historyAccessOption);
		this.testExecutionIndex = projectStorageSystem.openProjectIndex(TestExecutionIndex.class, historyAccessOption);
		this.testLinksIndex = projectStorageSystem.openProjectIndex(TestLinksIndex.class, historyAccessOption);
		this.testImplementationPathToExecutionPathIndex = projectStorageSystem
				.openProjectIndex(TestImplementationPathToExecutionPathIndex.class, historyAccessOption);
		this.testsToMethodsMapIndex = projectStorageSystem.openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOption);
		this.impactedTestsIndex = projectStorageSystem.openProjectIndex(ImpactedTestsIndex.class,
				historyAccessOption);
		// Opened without the end-commit history option, because isRequestedCommitProcessed
		// compares the branch's current analysis state against the end commit.
		this.branchAnalysisStateIndex = projectStorageSystem
				.openProjectIndex(BranchAnalysisStateIndex.class, null);
		this.testsAvailableForExecution = getTestsAvailableForExecution(availableTests);
		this.testHistoryIndex = projectStorageSystem.openProjectIndex(TestHistoryIndex.class, historyAccessOption);
		this.testQueryIndex = projectStorageSystem.openProjectIndex(TestQueryIndex.class, null);
	}

	private static Map<String, TestWithClusterId> getTestsAvailableForExecution(List<TestWithClusterId> testWithClusterIds) {
		if (testWithClusterIds == null) {
			// Null means no list was given, which is not the same as an empty list. An empty list
			// makes getAllCoveringTests and testNoLongerExists drop every test, while null turns
			// that filtering off.
			return null;
		}
		// Collectors.toMap throws IllegalStateException if two given tests share a uniform path,
		// so a list with duplicate paths makes the constructor fail.
		return testWithClusterIds.stream().collect(Collectors.toMap(TestWithClusterId::getUniformPath, test -> test));
	}

	/**
	 * @return Tests which are new or tests which have changed since the baseline.
	 */
	private Collection<PrioritizableTest> getAddedOrModifiedTests() throws StorageException {
		// Get explicitly 'available for execution' tests
		if (testsAvailableForExecution != null) {
			// Only an explicit list can reveal tests that have no execution yet. The index path
			// below finds modified tests only.
			return getAddedAndModifiedTestsFromList(testsAvailableForExecution);
		}

		// Or get known tests from the {@link TestImplementationIndex}
		return getAddedOrModifiedTestsFromTestImplementationIndex();
	}

	/**
	 * Since the test implementation index only contains tests we already know, we
	 * can't detect new tests this way. But we can detect modified tests by comparing
	 * the time of the last implementation change with the time of the last test
	 * execution.
	 */
	private Set<PrioritizableTest> getAddedOrModifiedTestsFromTestImplementationIndex() throws StorageException {
		Map<UniformPath, TestImplementation> allTestImplementations = testImplementationIndex.getAllTestImplementations();
		List<String> changedTestImplementations = getChangedTestImplementationsSinceBaseline(allTestImplementations);

		PairList<PartitionAndPath, Long> testExecutionAndLastChangeTimestamp = getTestPartitionAndPathsForImplementations(
				allTestImplementations, changedTestImplementations);

		return determineTestsWithoutExecutionSinceLastChange(testExecutionAndLastChangeTimestamp);
	}

	/**
	 * Determines which of the given tests for the test implementations changed since the last test execution.
	 * <p>
	 * If the last test change occurred after the last test execution, the test is considered to be modified.
	 */
	private Set<PrioritizableTest> determineTestsWithoutExecutionSinceLastChange(
			PairList<PartitionAndPath, Long> testExecutionAndLastChangeTimestamp)
			throws StorageException {

		Set<PrioritizableTest> result = new HashSet<>();

		List<TestExecutionWithPartition> relevantTestExecutions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(testExecutionAndLastChangeTimestamp.getFirstList());

		// Pairs executions and timestamps by position. The index result must therefore line up
		// one-to-one with the requested partition/path list. Missing executions arrive as null and
		// are skipped in getPrioritizableTest.
		CollectionUtils.forEach(relevantTestExecutions, testExecutionAndLastChangeTimestamp.getSecondList(),
				(testExecution, lastChanged) -> getPrioritizableTest(testExecution, lastChanged)
						.ifPresent(result::add));
		return result;
	}

	/**
	 * Creates a prioritizable test for the given test execution if the test
	 * execution is older than the test implementation (See documentation of
	 * {@link TestImplementation#getImplementationHash()}).
	 */
	private static Optional<PrioritizableTest> getPrioritizableTest(TestExecutionWithPartition testExecution,
			Long testImplementationLastChanged) {

		if (testExecution == null) {
			return Optional.empty();
		}

		// The comparison is strict. An implementation changed at 1000 with its last execution at
		// commit time 900 counts as modified, but equal timestamps do not.
		boolean testImplementationChangedAfterLastExecution = testImplementationLastChanged > testExecution
				.getCommit().getTimestamp();
		if (testImplementationChangedAfterLastExecution) {
			// Tests run inside an execution unit are reported under the unit's path rather than
			// the test's own path.
			if (testExecution.getTestExecution().getExecutionUnit() != null) {
				return Optional.of(PrioritizableTest.createForAddedOrModifiedTest(testExecution.getPartition(),
						UniformPathCompatibilityUtil.convert(testExecution.getTestExecution().getExecutionUnit())));
			}
			return Optional.of(PrioritizableTest.createForAddedOrModifiedTest(testExecution.getPartition(),
					testExecution.getTestExecution().toUniformPath()));
		}
		return Optional.empty();
	}

	/**
	 * Determines the test partitions and paths that belong to the given list of
	 * changed test implementations together with when the implementation was changed.
	 */
	private @NonNull PairList<PartitionAndPath, Long> getTestPartitionAndPathsForImplementations(
			Map<UniformPath, TestImplementation> allTestImplementations, List<String> allChangedTests)
			throws StorageException {

		// Copied into a list because it is paired by position with the links fetched for the same
		// paths.
		List<String> executionPathsForImplementationPaths = new ArrayList<>(testImplementationPathToExecutionPathIndex
				.getExecutionPathsForImplementationPathsFlat(allChangedTests));

		List<TestLinks> testLinks = testLinksIndex.getValues(executionPathsForImplementationPaths);

		PairList<PartitionAndPath, Long> testExecutionAndLastChangeTimestamp = new PairList<>();

		CollectionUtils.forEach(executionPathsForImplementationPaths, testLinks,
				(executionPath, testLink) -> {
					UniformPath implementationPath = UniformPathCompatibilityUtil
							.convert(testLink.getTestImplementation());
					TestImplementation testImplementation = allTestImplementations.get(implementationPath);
					// One execution path can be linked to several partitions. It yields one entry
					// per requested partition, each with the same last-change timestamp.
					for (String partition : testLink.getPartitions()) {
						if (requestOptions.getPartitions().contains(partition)) {
							testExecutionAndLastChangeTimestamp.add(new PartitionAndPath(partition, executionPath),
									testImplementation.getLastImplementationHashChangedTimestamp());
						}
					}
				});
		return testExecutionAndLastChangeTimestamp;
	}

	/**
	 * @return a list of all tests whose implementation changed since the baseline commit.
	 */
	@NonNull
	private List<String> getChangedTestImplementationsSinceBaseline(Map<UniformPath, TestImplementation> allTestImplementations) {
		List<String> allChangedTests = new ArrayList<>();

		allTestImplementations.forEach((test, details) -> {
			// The comparison is strict. With a baseline at 500, a change at 500 is excluded and a
			// change at 501 is included.
			if (details.getLastImplementationHashChangedTimestamp() > requestOptions.getResolvedBaselineTimestamp()) {
				allChangedTests.add(test.toString());
			}
		});
		return allChangedTests;
	}

	/**
	 * Determines the tests that were either added or modified among the given available ones.
	 */
	private Set<PrioritizableTest> getAddedAndModifiedTestsFromList(Map<String, TestWithClusterId> testPathsAvailableForExecution)
			throws StorageException {

		List<PartitionAndPath> testsAvailableForExecution = CollectionUtils.map(
				testPathsAvailableForExecution.values(),
				c -> new PartitionAndPath(c.getPartition(), c.getUniformPath()));
		List<TestExecutionWithPartition> alreadyKnownTestExecutions = testExecutionIndex
				.getTestExecutionsForPartitionAndPaths(testsAvailableForExecution);

		Set<PrioritizableTest> result = new HashSet<>();
		CollectionUtils.forEach(testsAvailableForExecution, alreadyKnownTestExecutions,
				(testUniformPathForExecution, existingTestExecution) -> {
					TestWithClusterId testFromRequest = testPathsAvailableForExecution.get(testUniformPathForExecution.getUniformPath());
					if (isAddedOrChanged(existingTestExecution, testFromRequest)) {
						// Tests found through the request list are reported in
						// NEW_TESTS_PARTITION, not in their own partition. Equal results collapse
						// in the set.
						result.add(PrioritizableTest.createForAddedOrModifiedTest(
								TiaDataRetriever.NEW_TESTS_PARTITION, testFromRequest.toUniformPath()));
					}
				});
		return result;
	}

	private boolean isAddedOrChanged(TestExecutionWithPartition existingTestExecution,
			TestWithClusterId testWithClusterId) {

		boolean isAdded = existingTestExecution == null;
		// && binds tighter than ||. Unknown tests count only when added tests are requested, while
		// known tests count whenever their hash differs.
		return isAdded && requestOptions.tiaRequestOptions().isIncludeAddedTests()
				|| !isAdded && isChangedTest(existingTestExecution, testWithClusterId);
	}

	/**
	 * A test is modified if its hash changed.
	 */
	private static boolean isChangedTest(TestExecutionWithPartition existingTest, TestWithClusterId testFromRequest) {
		// Two null hashes count as unchanged, and a null on only one side counts as changed.
		return !Objects.equals(testFromRequest.getHash(), existingTest.getTestExecution().getHash());
	}

	/**
	 * Returns tests that are not impacted by the change, but still covering
	 * production code.
	 */
	private Collection<PrioritizableTest> getNonImpactedTests(Set<PrioritizableTest> impactedTests)
			throws StorageException {

		Set<PrioritizableTest> nonImpactedTests = retrieveTestForPrioritization(getAllCoveringTests(),
				ETestSelectionReason.COVERS_OTHER);
		// For impacted tests to be dropped here, PrioritizableTest equality must not depend on the
		// selection reason, because these entries all carry COVERS_OTHER.
		nonImpactedTests.removeAll(impactedTests);

		return nonImpactedTests;
	}

	/** Returns all tests that have been recorded to have coverage. */
	private List<PartitionAndPath> getAllCoveringTests() throws StorageException {
		List<PartitionAndPath> allTests = testsToMethodsMapIndex.getAllTests(requestOptions.getPartitions());
		if (this.testsAvailableForExecution != null) {
			// Filters the index result in place. When a list was given, only tests whose uniform
			// path it contains are kept, whatever their partition.
			allTests.removeIf(test -> !testsAvailableForExecution.containsKey(test.getUniformPath()));
		}
		return allTests;
	}

	private List<PartitionAndPath> getCoveringTestsByQuery(String query, Set<String> partitions) throws StorageException,
			QueryParsingException, QueryCompilationException {
		// With an empty query, the partitions argument is not used and the requested partitions
		// from the options apply.
		if (StringUtils.isEmpty(query)) {
			return getAllCoveringTests();
		}

		// Caps the query time at now. An end commit stamped 2000 with the current time at 1500
		// queries at 1500.
		long timestamp = Math.min(System.currentTimeMillis(), requestOptions.getEndCommit().getTimestamp());

		// The casts match the parameter types runIssueQuery expects. ImmutableSet.copyOf removes
		// duplicate paths and throws on null entries.
		Set<String> matchingTestPaths = ImmutableSet.copyOf(QueryableEntityUtils.runIssueQuery((IKeyedObjectIndex) testHistoryIndex,
				query, timestamp, Function.identity(),
				new QueryableEntityUtils.QueryPreprocessorContext(projectStorageSystem, globalStorageSystem,
						user, (SerializationBasedValueIndex) testQueryIndex)));

		return testsToMethodsMapIndex.resolveTestsWithCoverage(matchingTestPaths, partitions);
	}

	/** Creates a {@link PrioritizableTest} for each of the given tests. */
	private static Set<PrioritizableTest> retrieveTestForPrioritization(List<PartitionAndPath> testUniformPaths,
			ETestSelectionReason testSelectionReason) {
		// Tests mapping to equal PrioritizableTest objects are collapsed by the set.
		return CollectionUtils.mapToSet(testUniformPaths,
				test -> retrieveTestForPrioritization(test, testSelectionReason));
	}

	/**
	 * Creates a {@link PrioritizableTest} with the given
	 * {@link ETestSelectionReason} reason.
	 */
	private static PrioritizableTest retrieveTestForPrioritization(PartitionAndPath test,
			ETestSelectionReason testSelectionReason) {
		return new PrioritizableTest(test.toUniformPath(), testSelectionReason, test.getPartition());
	}

	/**
	 * Creates a {@link PrioritizableTest} with the corresponding reason derived from
	 * {@param changedMethodLocations}.
	 */
	private static PrioritizableTest retrieveTestForPrioritization(PartitionAndPath test,
																   Set<MethodId> changedMethodLocations) {
		ETestSelectionReason selectionReason;
		// An impact with no changed method locations left since the baseline is classed as
		// covering deleted code.
		if (changedMethodLocations.isEmpty()) {
			selectionReason = ETestSelectionReason.COVERS_DELETED;
		} else {
			selectionReason = ETestSelectionReason.COVERS_CHANGES;
		}
		return new PrioritizableTest(test.toUniformPath(), selectionReason, test.getPartition(), changedMethodLocations);
	}

	public Collection<Set<MethodId>> getCoveredMethodsPerTest(List<PrioritizableTest> testSet)
			throws StorageException {
		// The coverage index is keyed by the coverage unit form of partition and path.
		List<PartitionAndPath> relevantPartitionAndTests = CollectionUtils.map(testSet,
				TiaDataRetriever::createPartitionAndTest);
		return testsToMethodsMapIndex.getMethodsCoveredBy(relevantPartitionAndTests);
	}

	/** Converts a test prioritization data to a partition and test object. */
	private static PartitionAndPath createPartitionAndTest(PrioritizableTest test) {
		return new PartitionAndPath(test.getPartition(), test.getUniformPathString());
	}

	/**
	 * @return test executions corresponding to the given partition and test paths.
	 */
	public List<TestExecutionWithPartition> getTestExecutions(List<PartitionAndPath> executableUnitsOrTests)
			throws StorageException {
		return testExecutionIndex.getTestExecutionsForPartitionAndPaths(executableUnitsOrTests);
	}

	/**
	 * @return whether test executions for the requested commit have been previously
	 * uploaded.
	 * @throws StorageException if querying {@link BranchAnalysisStateIndex} fails
	 */
	boolean isRequestedCommitProcessed() throws StorageException {
		AnalysisState analysisState = branchAnalysisStateIndex
				.getAnalysisState(requestOptions.getEndCommit().getBranchName());

		// A missing analysis state means the branch was never analyzed. An analysis at or past the
		// end commit timestamp counts as processed.
		return analysisState != null && analysisState.getTimestamp() >= requestOptions.getEndCommit().getTimestamp();
	}

	/**
	 * Returns all impacted tests since the baseline commit and collects all methods that we
	 * need to test. The impacted merged test potentially contains duplicates with a
	 * different reason - Only one is kept:
	 * <ul>
	 * <li>Impacted tests (i.e. tests that either changed or cover changed production
	 * code)</li>
	 * <li>Added or modified tests</li>
	 * <li>Previously failed or skipped tests</li>
	 * </ul>
	 */
	private Set<PrioritizableTest> getImpactedTestsAndCollectMethodsToTest(Set<MethodId> methodsToTest) throws StorageException {
		Set<PrioritizableTest> impactedTests = new HashSet<>();

		Map<PartitionAndPath, ImpactReason> allImpactedTests = impactedTestsIndex.getAllImpactedTests();
		allImpactedTests.forEach((test, impactReason) -> {
			// Impacts recorded for partitions outside the request are ignored.
			if (!requestOptions.getPartitions().contains(test.getPartition())) {
				return;
			}

			// Failure and skip reasons win over code changes. Such tests contribute no methods to
			// methodsToTest. If failed and skipped tests are not requested, they fall through to
			// the code change check.
			if (impactReason.isFailReason() && requestOptions.tiaRequestOptions().isIncludeFailedAndSkippedTests()) {
				impactedTests.add(retrieveTestForPrioritization(test, ETestSelectionReason.PREVIOUSLY_FAILED));
			} else if (impactReason.isSkipReason() && requestOptions.tiaRequestOptions().isIncludeFailedAndSkippedTests()) {
				impactedTests.add(retrieveTestForPrioritization(test, ETestSelectionReason.PREVIOUSLY_SKIPPED));
			} else if (impactReason.isCodeChangeReasonAfter(requestOptions.getResolvedBaselineTimestamp())) {
				Set<MethodId> changedMethodLocations = impactReason.getChangedMethodLocations(
						requestOptions.getResolvedBaselineTimestamp());
				impactedTests.add(retrieveTestForPrioritization(test, changedMethodLocations));
				// methodsToTest is an output parameter filled here for the caller.
				methodsToTest.addAll(changedMethodLocations);
			}
		});
		// HashSet.add keeps an existing equal element. Reasons found from the impact index
		// therefore win over the added-or-modified reason added here.
		impactedTests.addAll(getAddedOrModifiedTests());
		// Runs after both sources are merged. Methods already put into methodsToTest for a removed
		// test stay there.
		impactedTests.removeIf(this::testNoLongerExists);

		return impactedTests;
	}

	private boolean testNoLongerExists(PrioritizableTest detailsForPrioritization) {
		// Availability is checked by uniform path only. Without a list, nothing counts as gone.
		return testsAvailableForExecution != null && !testsAvailableForExecution.containsKey(detailsForPrioritization.getUniformPathString());
	}

	/**
	 * Retrieves all data required to calculate a test priority.
	 *
	 * @return Returns a collection of methods that need to be tested which is to be used
	 * in the test selection process. Additional the impacted tests and failed tests
	 * since the baseline are added as tests to prioritize.
	 */
	TestPrioritizationData getTestPrioritizationData() throws StorageException {
		Set<MethodId> methodsToTest = new HashSet<>();

		Set<PrioritizableTest> impactedTests = getImpactedTestsAndCollectMethodsToTest(methodsToTest);
		if (requestOptions.tiaRequestOptions().isIncludeNonImpactedTests()) {
			// Non-impacted tests are computed from the finished impacted set so they exclude it.
			impactedTests.addAll(getNonImpactedTests(impactedTests));
		}
		return new TestPrioritizationData(impactedTests, methodsToTest, testsAvailableForExecution);
	}

	TestPrioritizationData getTestPrioritizationDataForMinimization(String query, Set<String> partitions)
			throws StorageException, QueryCompilationException, QueryParsingException {
		// For minimization, every queried test is labeled COVERS_CHANGES and every method known to
		// the coverage index counts as a method to test.
		Set<PrioritizableTest> queriedTests = retrieveTestForPrioritization(
				getCoveringTestsByQuery(query, partitions), ETestSelectionReason.COVERS_CHANGES);
		Set<MethodId> methodIds = testsToMethodsMapIndex.getAllMethodIds();
		return new TestPrioritizationData(queriedTests, methodIds, testsAvailableForExecution);
	}

	TestPrioritizationData getTestPrioritizationDataForMinimization(Set<String> tests, Set<String> partitions)
			throws StorageException {
		// Same as the query variant, but the tests are given by path and need recorded coverage to
		// be included.
		Set<PrioritizableTest> queriedTests = retrieveTestForPrioritization(
				testsToMethodsMapIndex.resolveTestsWithCoverage(tests, partitions), 
				ETestSelectionReason.COVERS_CHANGES);
		Set<MethodId> methodIds = testsToMethodsMapIndex.getAllMethodIds();
		return new TestPrioritizationData(queriedTests, methodIds, testsAvailableForExecution);
	}

	public List<ExecutionUnit> getExecutionUnits(List<PartitionAndPath> executableUnitsOrTests)
			throws StorageException {
		return executionUnitIndex.getExecutionUnits(executableUnitsOrTests);
	}
}
