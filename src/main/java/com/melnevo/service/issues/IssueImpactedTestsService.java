/*
 * Answers a GET for the tests impacted by an issue, and optionally by its child issues, returned
 * in a prioritized order. getImpactedTests finds the issue's first and last commit and chooses the
 * branch. computePrioritizableTests then reads three indices at the head of that branch: it
 * collects the method locations linked to the issues, resolves them to method IDs, inverts the
 * method-to-tests coverage into test-to-methods, and wraps each test. orderTests hands these tests
 * to a prioritization strategy whose request spans the first to the last commit. An empty list is
 * returned early when the issue has no commits or no linked methods.
 */
package com.melnevo.service.issues;

import com.melnevo.index.testgap.MethodIssueIndex;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.testimpact.CoverageUnitToMethodsMapIndex;
import com.melnevo.index.testimpact.ETestPrioritizationStrategy;
import com.melnevo.index.testimpact.MethodId;
import com.melnevo.index.testimpact.MethodIdIndex;
import com.melnevo.index.testimpact.PartitionedTestSet;
import com.melnevo.index.testimpact.TiaRequestOptions;
import com.melnevo.index.utils.IssueUtils;
import com.melnevo.service.testimpact.ImpactedTestUtils;
import com.melnevo.service.testimpact.MinimizationProgressCallback;
import com.melnevo.service.testimpact.TestPrioritizationData;
import com.melnevo.service.testimpact.TestReductionApiBase;
import com.melnevo.service.testimpact.TiaDataRetriever;
import com.melnevo.service.testimpact.TiaDataRetrieverOptions;
import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.ITestPrioritizationStrategy;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Exposes methods for finding impacted tests for a given issue.
 */
@Path("api/projects/{project}/issues/{issueId}/impacted-tests")
public class IssueImpactedTestsService extends TestReductionApiBase {

	/** Returns tests that are impacted for a given issue ordered. */
	@GET
	@Operation(summary = "Get impacted tests by issue", description = "Retrieves the impacted tests for a given issue. This are all tests that are expected to execute the methods that have been changed in the context of the given ticket.", responses = {
			@ApiResponse(responseCode = "404", description = "The issue identified by given ID could not be found.") }, tags = {
			"Issues", "Test Intelligence" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<PrioritizableTest> getImpactedTests(
			@Parameter(description = "ID of the issue to retrieve impacted tests for. The format is the connector ID of the originating issue tracker/requirements management tool (as specified in the connector settings in the project configuration), followed by the separator '|', followed by the ID of the issue, as it is provided by the external issue tracker/requirements management tool. For example, an issue with the ID \"TS-123\" is imported using an issue tracker connector with the connector ID \"issues1\". The expected ID is then \"issues1|TS-123\".", schema = @Schema(type = "string")) @PathParam("issueId") MelnevoIssueId issueId,
			@Parameter(description = "Whether the impacted tests of the child issues should be included") @QueryParam("include-child-issues") boolean includeChildIssues,
			@Parameter(description = "The branch from which the coverage is retrieved") @QueryParam("branch") String branch,
			@Parameter(description = "If given only returns tests from the given partitions") @QueryParam("partition") Set<String> partitions)
			throws StorageException, InterruptedException {
		// The same commit pair is used again in orderTests to set the range of the prioritization
		// request.
		Optional<FirstLastCommit> firstAndLastCommit = IssueUtils.determineFirstAndLastCommitForIssue(serviceInfo, issueId);
		if (firstAndLastCommit.isEmpty()) {
			// Nothing to compute without a first and last commit for the issue
			return Collections.emptyList();
		}
		// A missing or empty branch falls back to the branch of the issue's last commit. For
		// example, if the last commit is on "main", coverage is read from the head of "main".
		if (StringUtils.isEmpty(branch)) {
			branch = firstAndLastCommit.get().lastCommit.getBranchName();
		}

		// The requested issue always comes first. Child issues are appended only when requested,
		// and any overlap between their methods is removed later when the method locations are
		// merged into a set.
		List<MelnevoIssueId> issueIds = new ArrayList<>();
		issueIds.add(issueId);

		if (includeChildIssues) {
			issueIds.addAll(IssueUtils.determineChildIssues(issueId, getProjectStorageSystem(), getGlobalStorageSystem()));
		}

		// The dummy callback is passed because this endpoint reports no progress to its caller.
		return computePrioritizableTests(partitions, branch, issueIds, firstAndLastCommit.get(),
				MinimizationProgressCallback.dummy());
	}

	private List<PrioritizableTest> computePrioritizableTests(Set<String> partitions, String branch,
			List<MelnevoIssueId> issueIds, FirstLastCommit firstAndLastCommit,
			MinimizationProgressCallback progressCallback) throws StorageException, InterruptedException {
		// All indices are read at the head of the branch
		HistoryAccessOption historyAccessOptionOfLastCommit = HistoryAccessOption.readHead(branch);

		// Returning here skips opening the method-ID and coverage indices when no methods are
		// linked to the issues.
		Set<MethodLocation> methodLocations = computeMethodLocations(issueIds, historyAccessOptionOfLastCommit);
		if (methodLocations.isEmpty()) {
			return Collections.emptyList();
		}

		MethodIdIndex methodIdIndex = openProjectIndex(MethodIdIndex.class, historyAccessOptionOfLastCommit);
		// Null entries from the resolution are dropped. Collecting into a set also removes
		// duplicate IDs before the coverage lookup.
		Set<MethodId> methodIds = ImpactedTestUtils.computeMethodIds(methodIdIndex, methodLocations).stream()
				.filter(Objects::nonNull).collect(Collectors.toSet());

		SetMap<PartitionAndPath, MethodId> testsToMethodsMapping =
				computeTestToMethodsMapping(partitions, methodIds, historyAccessOptionOfLastCommit);
		// The resulting set is unordered, so the strategy alone decides the final order.
		Set<PrioritizableTest> prioritizableTests = buildPrioritizableTests(testsToMethodsMapping);

		// The same method IDs are passed on, so the ordering judges coverage against exactly the
		// methods linked to the issues.
		return orderTests(methodIds, prioritizableTests, firstAndLastCommit, partitions, progressCallback);

	}

	/**
	 * Creates one PrioritizableTest per test, using the test's uniform path and partition, the
	 * COVERS_CHANGES reason, and the set of issue methods that the test covers.
	 */
	private static Set<PrioritizableTest> buildPrioritizableTests(
			SetMap<PartitionAndPath, MethodId> testsToMethodsMapping) {
		Set<PrioritizableTest> prioritizableTests = new HashSet<>();
		for (var test : testsToMethodsMapping.entrySet()) {
			PrioritizableTest prioritizableTest = new PrioritizableTest(
					test.getKey().toUniformPath(), ETestSelectionReason.COVERS_CHANGES,
					test.getKey().getPartition(), test.getValue());
			prioritizableTests.add(prioritizableTest);
		}
		return prioritizableTests;
	}

	/**
	 * Returns the union of method locations over all maps returned for the given issues. The Long
	 * values in those maps are ignored; only the keys count.
	 */
	private Set<MethodLocation> computeMethodLocations(List<MelnevoIssueId> issueIds,
			HistoryAccessOption historyAccessOption) throws StorageException {
		MethodIssueIndex methodIndex = openProjectIndex(MethodIssueIndex.class, historyAccessOption);

		List<Map<MethodLocation, Long>> mappings = methodIndex.getMappingsForIssueIds(issueIds);

		/* Union all method locations related to the issue */
		Set<MethodLocation> methodLocations = new HashSet<>();
		for (Map<MethodLocation, Long> mapping : mappings) {
			methodLocations.addAll(mapping.keySet());
		}
		return methodLocations;
	}

	/**
	 * Inverts the method-to-tests mapping, with the partition filter applied in the lookup. For
	 * example, if m1 is covered by t1 and t2, and m2 is covered by t2, the result is t1 mapped to
	 * {m1} and t2 mapped to {m1, m2}.
	 */
	private SetMap<PartitionAndPath, MethodId> computeTestToMethodsMapping(Set<String> partitions, Set<MethodId> methodIds,
			HistoryAccessOption historyAccessOptionOfLastCommit) throws StorageException {
		CoverageUnitToMethodsMapIndex testsToMethodsMapIndex = openProjectIndex(CoverageUnitToMethodsMapIndex.class,
				historyAccessOptionOfLastCommit);
		Map<MethodId, PartitionedTestSet> testsList =
				ImpactedTestUtils.computeMethodToTestsMapping(testsToMethodsMapIndex, partitions, methodIds);
		SetMap<PartitionAndPath, MethodId> testsToMethodsMapping = new SetMap<>();
		testsList.forEach((methodId, tests) -> {
			for (PartitionAndPath test : tests) {
				testsToMethodsMapping.add(test, methodId);
			}
		});
		return testsToMethodsMapping;
	}

	private List<PrioritizableTest> orderTests(Set<MethodId> methodIds, Set<PrioritizableTest> prioritizableTests,
			FirstLastCommit firstAndLastCommit, Set<String> partitions, MinimizationProgressCallback progressCallback)
			throws StorageException, InterruptedException {
		// Both commits are reduced to branch and timestamp. The strategy is fixed to
		// CHEAP_ADDITIONAL_COVERAGE_PER_TIME, and the partitions from the request are kept.
		TiaRequestOptions tiaRequestOptions = new TiaRequestOptions(
			getAsUnresolvedCommitDescriptor(firstAndLastCommit.firstCommit),
			getAsUnresolvedCommitDescriptor(firstAndLastCommit.lastCommit), partitions,
			ETestPrioritizationStrategy.CHEAP_ADDITIONAL_COVERAGE_PER_TIME, false, false, false,
			false);

		TiaDataRetrieverOptions dataRetrieverOptions = TiaDataRetrieverOptions.create(tiaRequestOptions,
			getProjectStorageSystem());
		// The retriever works with the global and project storage and the current user, under
		// options derived from the request options above.
		TiaDataRetriever dataRetriever =
			new TiaDataRetriever(dataRetrieverOptions, serviceInfo.getGlobalStorageSystem(), getProjectStorageSystem(),
					getUser());

		TestPrioritizationData testPrioritizationData = new TestPrioritizationData(
				prioritizableTests, methodIds, null);

		// The strategy is set up by the base class from the retriever, the options, the prepared
		// test data and the progress callback, so it must be built before orderTests is called.
		ITestPrioritizationStrategy prioritizationStrategy = initTestPrioritizationStrategy(dataRetriever,
			tiaRequestOptions, testPrioritizationData, progressCallback);

		return prioritizationStrategy.orderTests(prioritizableTests, methodIds);
	}

	/**
	 * Keeps only the branch name and timestamp of a resolved commit.
	 */
	private static UnresolvedCommitDescriptor getAsUnresolvedCommitDescriptor(
			CommitDescriptor commitDescriptor) {
		return new UnresolvedCommitDescriptor(commitDescriptor.getBranchName(),
				commitDescriptor.getTimestamp());
	}

}
