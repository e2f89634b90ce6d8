/*
 * Serves impacted tests for a project: it selects tests affected by changes and orders them with a
 * prioritization strategy. The result comes back as a list, as a CSV download, or as ordered
 * clusters when the caller supplies the available tests. Each path builds TiaDataRetrieverOptions
 * and a TiaDataRetriever from the request and the project and global storage. It then calls
 * ensureCommitIsProcessed before reading any prioritization data. The strategy is obtained through
 * initTestPrioritizationStrategy with the same retriever, options and data.
 */
package com.melnevo.service.testimpact;

import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.utils.CsvServiceUtils;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestBase;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.sourcecode.coverage.TestWithClusterId;
import org.supercsv.io.CsvListWriter;

@Path("api/projects/{project}/impacted-tests")
public class ImpactedTestsService extends TestReductionApiBase implements ITestImpactServiceApi {

	/**
	 * Here the retriever is built without a list of available tests. The selected tests are
	 * ordered in one pass against the methods to test.
	 */
	@Override
	public List<PrioritizableTest> getImpactedTests(TiaRequestOptions tiaRequestOptions)
			throws StorageException, InterruptedException {
		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions,
				serviceInfo.getProjectStorageSystem());
		TiaDataRetriever dataRetriever = new TiaDataRetriever(tiaDataRetrieverOptions,
				serviceInfo.getGlobalStorageSystem(), serviceInfo.getProjectStorageSystem(), getUser());
		// This check runs before getTestPrioritizationData, so no data is read for a commit that
		// fails it.
		ensureCommitIsProcessed(tiaRequestOptions, dataRetriever);

		TestPrioritizationData testPrioritizationData = dataRetriever.getTestPrioritizationData();
		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever,
				tiaRequestOptions, testPrioritizationData, MinimizationProgressCallback.dummy());
		return prioritizationStrategy.orderTests(testPrioritizationData.getSelectedTests(),
				testPrioritizationData.getMethodsToTest());
	}

	@Override
	public Response exportImpactedTestsAsCsv(TiaRequestOptions tiaRequestOptions)
			throws StorageException, InterruptedException {
		// The CSV reuses getImpactedTests, so its rows keep the same order and ranks as the list
		// endpoint.
		List<PrioritizableTest> impactedTests = getImpactedTests(tiaRequestOptions);
		String csv = CsvServiceUtils
				.createCsvString(csvListWriter -> writeImpactedTestsToCsvWriter(impactedTests, csvListWriter));
		return ResponseUtils.getFileDownloadResponse(csv, MoreMediaTypes.TEXT_CSV_TYPE, "impacted-tests.csv");
	}

	private static void writeImpactedTestsToCsvWriter(List<PrioritizableTest> impactedTests,
			CsvListWriter csvListWriter) throws IOException {
		// The header order must match the column order of the write call below: rank, uniform
		// path, duration and reasons.
		csvListWriter.writeHeader("rank", "test", "expected duration in ms", "selection reasons");
		for (PrioritizableTest entry : impactedTests) {
			// All readable reason names go into one cell, so two reasons X and Y become "X, Y".
			String joined = entry.getSelectionReasons().stream().map(ETestSelectionReason::getReadableName)
					.collect(Collectors.joining(", "));
			csvListWriter.write(entry.getRank(), entry.getUniformPath(), entry.getDurationInMs(0L),
					joined);
		}
	}

	@Override
	public List<PrioritizableTestCluster> getImpactedTests(TiaRequestOptions tiaRequestOptions,
			List<TestWithClusterId> availableTests) throws StorageException, InterruptedException {
		// An empty list of available tests returns at once, without building a retriever or
		// checking the commit.
		if (availableTests.isEmpty()) {
			return Collections.emptyList();
		}
		TiaDataRetrieverOptions tiaDataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions,
				serviceInfo.getProjectStorageSystem());
		// Unlike the plain variant, this retriever also receives the available tests with their
		// cluster ids.
		TiaDataRetriever dataRetriever = new TiaDataRetriever(tiaDataRetrieverOptions, availableTests,
				serviceInfo.getGlobalStorageSystem(), serviceInfo.getProjectStorageSystem(), getUser());
		ensureCommitIsProcessed(tiaRequestOptions, dataRetriever);

		return getPrioritizedTestResult(dataRetriever, tiaRequestOptions);
	}

	private static List<PrioritizableTestCluster> getPrioritizedTestResult(TiaDataRetriever dataRetriever,
			TiaRequestOptions tiaRequestOptions)
			throws StorageException, InterruptedException {
		TestPrioritizationData testPrioritizationData = dataRetriever.getTestPrioritizationData();
		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever,
				tiaRequestOptions, testPrioritizationData, MinimizationProgressCallback.dummy());

		List<PrioritizableTestCluster> testClusters = new ArrayList<>();
		// The tests of each cluster are ordered on their own against the same methods to test.
		// They are then wrapped into a cluster that carries the cluster id.
		for (Map.Entry<String, Set<PrioritizableTest>> entry : testPrioritizationData.getTestClustersById()) {
			Set<PrioritizableTest> testsInCluster = entry.getValue();

			List<PrioritizableTest> orderedTests = prioritizationStrategy
					.orderTests(testsInCluster, testPrioritizationData.getMethodsToTest());

			// Reset the additionally covered methods before the clusters themselves are ordered.
			orderedTests.forEach(PrioritizableTestBase::resetCurrentAdditionallyCoveredMethods);

			testClusters.add(PrioritizableTestCluster.create(entry.getKey(), orderedTests));
		}

		// In a second pass the same strategy ranks the whole clusters against each other, and the
		// returned list follows that cluster order.
		return prioritizationStrategy.orderMultipleTests(testClusters, testPrioritizationData.getMethodsToTest());
	}
}
