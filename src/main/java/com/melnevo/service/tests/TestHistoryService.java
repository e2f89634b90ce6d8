package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.shared.tests.TestExecutionWithPartition;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service to describe the progress of a test case over time. */
@Path("api/projects/{project}/test-executions/{testExecution}/history")
public class TestHistoryService extends ApiBase {

	/** The maximum number of test executions returned. */
	private static final int MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN = 20;

	/**
	 * Gets the history of executions for a given test.
	 */
	@GET
	@Operation(summary = "Get test history", description = "Retrieves the history of executions of a specific test.", tags = {"Tests"},
			responses = {
					@ApiResponse(
							responseCode = "404", description = "Could not find test executions for given parameters."
					)}
	)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestHistoryWrapper getTestHistory(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam(value = "t") UnresolvedCommitDescriptor unresolvedCommitDescriptor,
			@Parameter(description = "Uniform path to retrieve test history for") @PathParam("testExecution") UniformPath uniformPath,
			@Parameter(description = "Partition to retrieve test history for") @QueryParam("partition") String partition)
			throws StorageException {
		// Only execution paths have a per-commit history; any other path is rejected with 400
		// before an index is opened.
		if (!uniformPath.isTestExecutionPath()) {
			throw new BadRequestException("The given path is not a test execution.");
		}

		// Resolved once: this commit starts the walk and is also returned as endCommit.
		CommitDescriptor commit = resolve(unresolvedCommitDescriptor);
		List<TestExecutionWithPartition> result = new ArrayList<>();
		// The next commit to visit is the newest, whatever its branch.
		PriorityQueue<CommitDescriptor> commitsForTest = new PriorityQueue<>(
				Comparator.comparingLong(CommitDescriptor::getTimestamp).reversed());
		// This keeps a commit reached through several successors from being looked up again, e.g.
		// both parents of a merge leading back to one base commit.
		Set<CommitDescriptor> processedCommits = new HashSet<>();
		commitsForTest.add(commit);

		// The cap counts collected entries, not visited commits, so commits without an execution
		// can make the walk visit more than 20 commits.
		while (!commitsForTest.isEmpty() && result.size() < MAXIMUM_NUMBER_OF_ENTRIES_TO_RETURN) {
			CommitDescriptor currentCommit = commitsForTest.poll();
			processedCommits.add(currentCommit);
			TestExecutionIndex testExecutionIndex = openProjectIndex(TestExecutionIndex.class,
					HistoryAccessOption.readTimestamp(currentCommit.getBranchName(), currentCommit.getTimestamp()));
			TestExecutionWithPartition testExecutionInfo = testExecutionIndex.getTestExecution(partition, uniformPath);
			// With no execution at this commit, this branch of the walk ends, because predecessors
			// come only from a found execution.
			if (testExecutionInfo == null) {
				continue;
			}

			commitsForTest
					.addAll(CollectionUtils.differenceSet(testExecutionInfo.getPredecessorCommits(), processedCommits));
			// Artificial merge executions still pass on their predecessors but are not listed;
			// contains drops an execution already collected through another path.
			if (!(testExecutionInfo.isArtificialMergeTestExecution() || result.contains(testExecutionInfo))) {
				result.add(testExecutionInfo);
			}

		}

		if (result.isEmpty()) {
			throw new NotFoundException("No test execution found for the given parameters.");
		}

		// return the test executions sorted by commit, newest first
		result.sort(Comparator.comparing(TestExecutionWithPartition::getCommit).reversed());
		return new TestHistoryWrapper(result, commit);
	}

	/**
	 * Includes the UI specified end commit to determine the relevant test history. The end commit is always the most
	 * relevant commit the user wanted to have a look at (e.g. the tip of branch x). This gives some more context
	 * compared to just knowing the uniform path of the test execution we want the test history for.
	 */
	@ExportToTypeScript
	private static class TestHistoryWrapper {

		/** Summarizes test execution results over all test executions contained in this test history. */
		@JsonProperty
		private final CounterSet<ETestExecutionResult> testResultSummary = new CounterSet<>();

		/**
		 * Contains the test executions of the test history.
		 */
		@JsonProperty
		private final List<TestExecutionWithPartition> testHistory;

		/**
		 * End commit is <b>not</b> the latest commit of the test history, but the one provided by the UI to the
		 * API. I.e. If the UI visits a test at branch x, the end commit is the tip of branch x.
		 */
		@JsonProperty
		private final CommitDescriptor endCommit;

		/**
		 * Every result value starts at 0 so each appears in the summary, e.g. 3 of one result, 1
		 * of another and 0 for all the rest.
		 */
		private TestHistoryWrapper(List<TestExecutionWithPartition> testHistory, CommitDescriptor endCommit) {
			this.testHistory = testHistory;
			this.endCommit = endCommit;
			testResultSummary.incAll(Arrays.asList(ETestExecutionResult.values()), 0);
			for (TestExecutionWithPartition testExecution : testHistory) {
				testResultSummary.inc(testExecution.getTestExecution().getResult());
			}
		}
	}
}
