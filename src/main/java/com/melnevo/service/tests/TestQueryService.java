/*
 * Serves test queries for a project: running a query that returns a page of test history entries,
 * suggesting completions for query tokens, and checking whether a query is valid. Running a query
 * resolves the commit, reads the test history index at that commit, and then either takes every
 * entry for an empty query or evaluates the query through the base class. The entries are then
 * sorted and paginated. Stored named queries come from the test query index, which every method
 * opens without a history option. The result object carries the total match count along with one
 * page.
 */
package com.melnevo.service.tests;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.TestLinksIndex;
import com.melnevo.index.tests.TestQueryIndex;
import com.melnevo.service.issues.QueryServiceBase;
import com.melnevo.service.issues.SortAndPaginationOptions;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.index.tests.TestHistoryEntry;
import org.solmerio.engine.index.tests.TestHistoryIndex;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Endpoint for querying tests.
 */
@Path("api/projects/{project}/test-query")
public class TestQueryService extends QueryServiceBase {

	/**
	 * Service for querying tests. Supports sorting.
	 */
	@GET
	@Operation(summary = "Perform test query", description = "Retrieves the size and list of tests for the query.", responses = {
			@ApiResponse(responseCode = "400", content = @Content(mediaType = MediaType.APPLICATION_JSON, schema = @Schema(implementation = QueryParserFailure.class)), description = "Could not process query.") }, tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TestQueryResult performTestQuery(
			@Parameter(description = "Test query", required = true, allowEmptyValue = true) @QueryParam("query") String query,
			@BeanParam SortAndPaginationOptions sortAndPaginationOptions,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommit)
			throws StorageException {
		// The resolved commit serves twice: once for the history option, and once for the
		// timestamp passed to query evaluation.
		CommitDescriptor resolvedCommit = resolve(unresolvedCommit);
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(resolvedCommit);
		TestHistoryIndex testHistoryIndex = openProjectIndex(TestHistoryIndex.class, historyAccessOption);
		List<TestHistoryEntry> testHistoryEntries;
		// An empty query, which the parameter allows, skips the query engine and the links index
		// and returns every history entry.
		if (query.isEmpty()) {
			testHistoryEntries = testHistoryIndex.getAllObjects();
		} else {
			TestLinksIndex testLinksIndex = openProjectIndex(TestLinksIndex.class, historyAccessOption);
			// The keys of the links index form the set of tests the query is evaluated over, each
			// mapped to itself as its id. Math.min caps the evaluation time at now, so a commit
			// timestamp of 2000 with a clock reading of 1500 evaluates at 1500.
			List<String> tests = this.performQueryWithErrorHandling(query, new QueryableEntityUtils.KeyContext(testLinksIndex::getAllKeys, Function.identity()),
					testHistoryIndex, Math.min(resolvedCommit.getTimestamp(), System.currentTimeMillis()), TestQueryIndex.class);
			testHistoryEntries = testHistoryIndex.getByIds(tests);
		}
		// The size is taken before pagination, so 230 matches shown as a page of 50 still report
		// 230.
		int resultSize = testHistoryEntries.size();
		// The index describer supplies the value comparator for each sort field used by the sort
		// options.
		testHistoryEntries = sortAndPaginationOptions.sortAndPaginate(testHistoryEntries,
				testHistoryIndex.getDescriber()::getValueComparator);
		return new TestQueryResult(resultSize, testHistoryEntries, sortAndPaginationOptions.getNextStartIndex());
	}

	/**
	 * Suggestions combine the history index at the requested commit, a fixed value list for the
	 * "result" field and the stored query names for the "query" field.
	 */
	@GET
	@Path("autocomplete")
	@Operation(summary = "Get autocompletion suggestions", description = "Retrieves a list of autocompletion suggestions for the given query.", tags = "Tests")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AutocompletionResult getAutocompletionSuggestions(
			@Parameter(description = "Token to generate autocompletion suggestions for", required = true, allowEmptyValue = true) @QueryParam("token") String queryTerm,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		TestHistoryIndex testHistoryIndex = openProjectIndex(TestHistoryIndex.class, determineHistoryOption(commit));
		// The query index is read without history, so stored query names are current even when an
		// older commit is requested.
		TestQueryIndex testQueryIndex = openProjectIndex(TestQueryIndex.class, null);
		// The readable names of the execution result enum are offered as completions for "result".
		List<String> testExecutionResults = ETestExecutionResult.getReadableNames();

		IndexAutocompleter indexAutocompleter = new IndexAutocompleter(testHistoryIndex,
				Map.of("result", testExecutionResults), Map.of("query", testQueryIndex.getAllKeys()),
				10);
		return indexAutocompleter.getSuggestions(queryTerm);
	}

	@GET
	@Path("validation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Validate test query", description = "Decides whether an test query is valid.", tags = "Tests")
	public boolean isQueryValid(
			@Parameter(description = "Test query to validate", required = true, allowEmptyValue = true) @QueryParam("query") String queryTerm)
			throws StorageException {
		// Validation needs only the stored queries, so no commit parameter or history index is
		// involved.
		TestQueryIndex queryIndex = openProjectIndex(TestQueryIndex.class, null);
		return QueryServiceBase.validateQuery(queryTerm, queryIndex);
	}

	/**
	 * The result wrapper class containing the tests and the resultSize for
	 * pagination.
	 */
	@ExportToTypeScript
	private static class TestQueryResult {

		/** size of entities satisfying the query */
		@JsonProperty(value = "resultSize")
		private final int resultSize;

		/** List of Tests */
		@JsonProperty(value = "tests")
		private final List<TestHistoryEntry> tests = new ArrayList<>();

		/** Start index of the next page */
		@JsonProperty(value = "nextStartIndex")
		private final int nextStartIndex;

		/**
		 * The given entries are copied into the wrapper's own list, so this list is not the same
		 * object as the caller's list.
		 */
		private TestQueryResult(int resultSize, List<TestHistoryEntry> tests, int nextStartIndex) {
			this.resultSize = resultSize;
			this.nextStartIndex = nextStartIndex;
			this.tests.addAll(tests);
		}
	}
}
