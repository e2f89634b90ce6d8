/*
 * Computes a reduced test suite whose total runtime fits a limit. The static minimizeTestSuite is
 * shared by the REST endpoint and the asynchronous trigger. It builds retriever options, loads the
 * tests and the methods to test, prepares a prioritization strategy, and groups tests into
 * clusters by a regex over their uniform paths. It then orders the tests within each cluster and
 * the clusters themselves, picks clusters greedily under the runtime budget, and reports which
 * share of the methods to test the chosen clusters still cover. Each long phase is wrapped in a
 * progress-callback scope.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.TestMinimizationRequestOptions;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestBase;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Default implementation of the test-suite minimization API.
 */
@Path("api/projects/{project}/minimized-tests")
public class TestMinimizationService extends TestReductionApiBase implements ITestMinimizationServiceApi {

	/**
	 * Runs the whole pipeline within the request with the dummy callback, unlike the trigger,
	 * which passes a job-backed callback.
	 */
	@Override
	public TestMinimizationResult getMinimizedTests(TestMinimizationRequestOptions requestOptions)
			throws StorageException, InterruptedException {
		return minimizeTestSuite(getProjectStorageSystem(), getGlobalStorageSystem(), getUser(), requestOptions,
				MinimizationProgressCallback.dummy());
	}

	/**
	 * Generates a minimized test suite based on the provided data.
	 */
	public static TestMinimizationResult minimizeTestSuite(CommitResolvingStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User user, TestMinimizationRequestOptions requestOptions,
			MinimizationProgressCallback progressCallback) throws StorageException, InterruptedException {

		TiaRequestOptions tiaRequestOptions = requestOptions.toTiaRequestOptions();
		TiaDataRetrieverOptions tiaDataRetrieverOptions;
		TiaDataRetriever dataRetriever;

		// processStarts returns a closeable scope; try-with-resources ends the phase when the
		// block exits, including when it throws.
		try (MinimizationProgressCallback ignored = progressCallback.processStarts("Initializing")) {
			tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions, projectStorageSystem);
			dataRetriever = new TiaDataRetriever(tiaDataRetrieverOptions, globalStorageSystem, projectStorageSystem,
					user);
		}

		TestPrioritizationData testsToSortAsCluster;
		ITestPrioritizationStrategy prioritizationStrategy;

		try (MinimizationProgressCallback ignored = progressCallback.processStarts("Loading Coverage Data")) {
			// Checked before any coverage data is loaded, so an unprocessed commit fails fast with
			// 412 when the request demands it.
			ensureCommitIsProcessed(tiaRequestOptions, dataRetriever);

			testsToSortAsCluster = getTestPrioritizationData(requestOptions, tiaDataRetrieverOptions, dataRetriever);
			// The strategy loads its extra data (covered methods, changed methods, durations) for
			// the selected tests only.
			prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever, tiaRequestOptions,
					testsToSortAsCluster, progressCallback);
		}

		List<PrioritizableTestCluster> prioritizationTestClusters = getTestClusters(requestOptions,
				testsToSortAsCluster, prioritizationStrategy);

		// Clusters are considered in the order produced by getTestClusters, so that ordering
		// decides which clusters win the budget.
		List<PrioritizableTestCluster> selectedClusters = selectTestClusters(prioritizationTestClusters,
				requestOptions.getMaxTestSuiteRuntime(), progressCallback);

		double testCoveragePercentage = getTestCoveragePercentage(testsToSortAsCluster, selectedClusters);

		return new TestMinimizationResult(selectedClusters, testCoveragePercentage);
	}

	/**
	 * An explicit, non-empty test list takes precedence; a null or empty list falls back to the
	 * query, and query compile or parse errors become HTTP 400.
	 */
	private static TestPrioritizationData getTestPrioritizationData(
			TestMinimizationRequestOptions testMinimizationRequestOptions,
			TiaDataRetrieverOptions tiaDataRetrieverOptions, TiaDataRetriever dataRetriever) throws StorageException {
		try {
			if (testMinimizationRequestOptions.getTests() != null
					&& !testMinimizationRequestOptions.getTests().isEmpty()) {
				return dataRetriever.getTestPrioritizationDataForMinimization(
						testMinimizationRequestOptions.getTests(), tiaDataRetrieverOptions.getPartitions());
			}
			return dataRetriever.getTestPrioritizationDataForMinimization(testMinimizationRequestOptions.getQuery(),
					tiaDataRetrieverOptions.getPartitions());
		} catch (QueryCompilationException | QueryParsingException e) {
			throw new BadRequestException(e);
		}
	}

	/**
	 * Takes the union of methods covered by all selected clusters and counts only methods to test
	 * that are missing from it; covered methods outside the methods to test have no effect.
	 */
	private static double getTestCoveragePercentage(TestPrioritizationData testPrioritizationData,
			List<PrioritizableTestCluster> selectedClusters) {
		Set<MethodId> coveredMethods = selectedClusters.stream()
				.flatMap(test -> test.getCoveredMethods().stream())
				.collect(Collectors.toSet());

		int numberOfUncoveredMethods = (int) testPrioritizationData.getMethodsToTest()
				.stream()
				.filter(method -> !coveredMethods.contains(method))
				.count();

		// Example: 40 methods to test with 10 uncovered gives 100 - 1000/40 = 75.0.
		return getCoveragePercentage(testPrioritizationData.getMethodsToTest()
				.size(), numberOfUncoveredMethods);
	}

	private static List<PrioritizableTestCluster> getTestClusters(
			TestMinimizationRequestOptions testMinimizationRequestOptions, TestPrioritizationData allTests,
			ITestPrioritizationStrategy prioritizationStrategy) throws InterruptedException, StorageException {
		List<PrioritizableTestCluster> testClusters = new ArrayList<>();

		// The clustering regex is compiled once per call and applied to every selected test's
		// uniform path.
		SetMap<String, PrioritizableTest> todo = clusterTests(allTests.getSelectedTests(),
				Pattern.compile(testMinimizationRequestOptions.getClusteringRegex()));
		for (var testEntry : todo) {
			Set<PrioritizableTest> testsInCluster = testEntry.getValue();

			// Tests inside a cluster are ordered against the full set of methods to test, not
			// against the cluster's own coverage.
			List<PrioritizableTest> orderedTests = prioritizationStrategy.orderTests(testsInCluster,
					allTests.getMethodsToTest());
			// Clears each test's current additional-coverage value left by the in-cluster ordering
			// before the clusters are built and ordered as wholes.
			orderedTests.forEach(PrioritizableTestBase::resetCurrentAdditionallyCoveredMethods);

			testClusters.add(PrioritizableTestCluster.create(testEntry.getKey(), orderedTests));
		}

		// The returned list is the cluster order that selectTestClusters walks greedily.
		return prioritizationStrategy.orderMultipleTests(testClusters, allTests.getMethodsToTest());
	}

	private static SetMap<String, PrioritizableTest> clusterTests(Set<PrioritizableTest> tests,
			Pattern clusterPattern) {
		SetMap<String, PrioritizableTest> clusterToTests = new SetMap<>();
		for (PrioritizableTest test : tests) {
			String currentPath = test.getUniformPathString();

			Matcher matcher = clusterPattern.matcher(currentPath);
			String clusterId = currentPath; // id is simply the path if the pattern does not match
			// find() accepts a match anywhere in the path and takes the first one. Example:
			// pattern [^/]+/[^/]+ on a/b/c gives cluster a/b, so a/b/d joins the same cluster.
			if (matcher.find()) {
				clusterId = matcher.group();
			}

			// Tests with the same cluster id end up in one set; a test whose path does not match
			// stays alone unless another test has the identical path.
			clusterToTests.add(clusterId, test);
		}
		return clusterToTests;
	}

	/**
	 * Selects the clusters greedily based on their value returned by the test
	 * prioritization algorithm for the corresponding cluster vertex.
	 */
	private static List<PrioritizableTestCluster> selectTestClusters(List<PrioritizableTestCluster> testClusters,
			long timeLimitMs, MinimizationProgressCallback progressCallback)
			throws InterruptedException, StorageException {
		try (MinimizationProgressCallback ignore = progressCallback.processStarts("Selecting Best Test Cluster")) {
			// One step per cluster, counting skipped ones, so the reported progress reaches the
			// maximum.
			progressCallback.setProcessMaxSteps(testClusters.size());

			int step = 0;
			long currentDurationMs = 0;
			List<PrioritizableTestCluster> result = new ArrayList<>();
			for (PrioritizableTestCluster testCluster : testClusters) {
				long durationCluster = 0;

				for (PrioritizableTest test : testCluster.getTests()) {
					// A cluster's cost is the sum of its tests' durations in milliseconds, each
					// obtained via getDurationInMs with 10_000 ms as the argument.
					durationCluster += test.getDurationInMs(10_000L);
				}

				// An over-budget cluster is skipped but the loop continues, so smaller later
				// clusters can still fit; reaching the limit exactly is allowed. Example: limit
				// 60000 ms, clusters 40000, 30000, 15000 take the first, skip the second (70000),
				// take the third (55000).
				if (currentDurationMs + durationCluster > timeLimitMs) {
					step++;
					progressCallback.reportProgress(step);
					continue;
				}

				currentDurationMs += durationCluster;
				result.add(testCluster);

				step++;
				progressCallback.reportProgress(step);
			}
			return result;
		}
	}

	/**
	 * Returns the percentage of covered methods out of the total number of methods
	 */
	private static double getCoveragePercentage(int allMethods, int uncoveredMethods) {
		// An empty set of methods to test counts as fully covered, which also avoids dividing by
		// zero.
		if (allMethods == 0) {
			return 100.0;
		}
		return 100.0 - ((100.0 * uncoveredMethods) / allMethods);
	}
}
