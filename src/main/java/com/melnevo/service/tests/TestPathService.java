/*
 * Serves, for one code file, the test implementations that cover it together with their latest
 * execution results. The GET handler normalizes the path and then chains four project indexes, all
 * read at the same history point: code path to test implementation paths, implementation paths to
 * implementation records, implementation paths to execution paths, and execution paths to
 * per-partition results. The lookups return lists that line up by position with one fixed list of
 * implementation paths. The private helper walks that list and merges the lookups into one wrapper
 * per distinct start line.
 */
package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.CodeToTestPathsMapIndex;
import com.melnevo.index.testimpact.TestImplementation;
import com.melnevo.index.testimpact.TestImplementationIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.tests.PartitionAndTestExecutionResult;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.index.tests.TestImplementationPathToExecutionPathIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * REST endpoint for returning in which tests a file was covered in and the latest test
 * execution results.
 */
@Path("api/projects/{project}/code/{uniformPath}/tests")
@SuppressWarnings("unused")
public class TestPathService extends ApiBase {

	@GET
	@Operation(summary = "Get test information for a file.", description = "Returns a list of test locations and their execution results for a file.", tags = { "Tests" }, responses = {
			@ApiResponse(responseCode = "204", description = "The requested uniformPath does not exist or test case extraction is disabled.")
	})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<TestPathExecutionWrapper> getTestPathsAndExecResults(@PathParam("uniformPath") @Parameter(description = "The path to a file for which we collect test information from.") UniformPath uniformPathToFile,
	                                                                 @QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit) throws StorageException {

		// The architecture prefix is removed first, so a path carrying it is checked and looked up
		// as the plain file path.
		uniformPathToFile = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPathToFile);
		if (!uniformPathToFile.isCodePath()) {
			// A non-code path gets an empty list, which is serialized as an empty JSON array and
			// not as no content.
			return new ArrayList<>();
		}
		// One history option is shared by every index opened below, so all lookups read the same
		// commit.
		HistoryAccessOption historyOption = determineHistoryOption(commit);

		CodeToTestPathsMapIndex codeToTestPathsMapIndex = openProjectIndex(CodeToTestPathsMapIndex.class, historyOption);
		Set<String> testImplementationPaths = codeToTestPathsMapIndex.getValue(uniformPathToFile);
		if (testImplementationPaths == null) {
			// A file with no entry in the mapping returns null, which JAX-RS answers with the 204
			// response documented above.
			return null;
		}

		// Copying the set into a list fixes one order. The code relies on both batch lookups below
		// returning results in this same order, for zipAsMap and for executionPaths.get(i) in the
		// helper.
		List<String> testImplementationPathsList = new ArrayList<>(testImplementationPaths);
		TestImplementationIndex testImplementationIndex = openProjectIndex(TestImplementationIndex.class, historyOption);
		List<TestImplementation> testImplementationForUniformPaths = testImplementationIndex.getTestImplementations(testImplementationPathsList);
		Map<String, TestImplementation> pathToImplementationsMap = CollectionUtils.zipAsMap(testImplementationPathsList, testImplementationForUniformPaths);

		TestImplementationPathToExecutionPathIndex implementationToExecutionIndex = openProjectIndex(TestImplementationPathToExecutionPathIndex.class, historyOption);
		List<HashSet<String>> executionPaths = implementationToExecutionIndex.getExecutionPathsForImplementationPaths(testImplementationPathsList);

		TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class, historyOption);
		// Results are gathered from all partitions and keyed by execution path, so one path can
		// carry several results.
		SetMap<String, PartitionAndTestExecutionResult> pathToExecResultMap = testExecutionIndex.getTestExecutionsFromAllPartitions(executionPaths);

		return calculateTestPathsAndExecResults(testImplementationPathsList, executionPaths, pathToImplementationsMap, pathToExecResultMap);
	}

	/**
	 * Builds the response by walking the implementation paths in list order. Index i picks both
	 * the path and its execution path set, so the lists must have equal order.
	 */
	private static List<TestPathExecutionWrapper> calculateTestPathsAndExecResults(List<String> testImplementationPaths, List<HashSet<String>> executionPaths,
																				   Map<String, TestImplementation> pathToImplementationsMap, SetMap<String, PartitionAndTestExecutionResult> pathToExecResultMap) {
		List<TestPathExecutionWrapper> result = new ArrayList<>();
		// Start lines already reported are tracked here. When two implementations begin on the
		// same line, only the first in list order produces a wrapper.
		Set<Integer> usedLinesHashSet = new HashSet<>();
		for (int i = 0; i < testImplementationPaths.size(); i++) {
			String testImplementation = testImplementationPaths.get(i);
			TextRegionLocation location = pathToImplementationsMap.get(testImplementation).getLocation();
			// The reported line is one less than the raw start line; a raw start line of 12 is
			// reported as 11.
			int startLine = location.getRawStartLine() - 1;
			if (!usedLinesHashSet.contains(startLine)) {
				usedLinesHashSet.add(startLine);
				List<PartitionAndTestExecutionResult> executionResults = new ArrayList<>();
				HashSet<String> testExecutionPaths = executionPaths.get(i);
				// A null set of execution paths still adds a wrapper, with an empty result list.
				if (testExecutionPaths != null) {
					for (String executionPath : testExecutionPaths) {
						executionResults.addAll(pathToExecResultMap.getCollectionOrEmpty(executionPath));
					}
				}
				// Results are ordered by descending enum ordinal, so ordinals 0, 2, 1 come out as
				// 2, 1, 0. List.sort is stable, so equal ordinals keep their collection order.
				executionResults.sort(Comparator.comparing(executionResult -> executionResult.result().ordinal(), Comparator.reverseOrder()));
				result.add(new TestPathExecutionWrapper(testImplementation, executionResults, startLine));
			}
		}
		return result;
	}

	/**
	 * Wrapper class to create a specific serialization format.
	 */
	@ExportToTypeScript
	public static final class TestPathExecutionWrapper {

		/** Property of path to test in json */
		private static final String PATH_TO_TEST_PROPERTY = "testPath";

		/** Property of test execution results in json */
		private static final String TEST_EXECUTION_RESULTS_PROPERTY = "testExecutionResults";

		/** Property for line of test source in json */
		private static final String LINE_PROPERTY = "startLine";

		/** Path to test implementation. */
		@JsonProperty(value = PATH_TO_TEST_PROPERTY)
		private final String testPath;

		/** List of test execution results for specified test source. */
		@JsonProperty(value = TEST_EXECUTION_RESULTS_PROPERTY)
		private final List<PartitionAndTestExecutionResult> testExecutionResults;

		/** Line of test source */
		@JsonProperty(value = LINE_PROPERTY)
		private final int startLine;

		/**
		 * The constructor's property names match the field annotations, so Jackson can rebuild a
		 * wrapper from the JSON it writes. The result list is stored as given.
		 */
		@JsonCreator
		private TestPathExecutionWrapper(@JsonProperty(value = PATH_TO_TEST_PROPERTY) String path,
										 @JsonProperty(value = TEST_EXECUTION_RESULTS_PROPERTY) List<PartitionAndTestExecutionResult> testExecutionResults,
										 @JsonProperty(value = LINE_PROPERTY) int line) {
			this.testExecutionResults = testExecutionResults;
			this.testPath = path;
			this.startLine = line;
		}

		/** Return startLine element of wrapper class */
		public int getStartLine() {
			return startLine;
		}

		/** Return testPath element of wrapper class */
		public String getTestPath() {
			return testPath;
		}
	}
}
