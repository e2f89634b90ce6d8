/*
 * Serves a project's issue-query REST endpoints: running an issue query for a page of matching
 * issues, building a count-over-time trend as JSON or as a CSV download, validating a query,
 * listing known columns and suggesting autocompletions. Each endpoint opens the project index it
 * needs through openProjectIndex. Query execution, validation and autocompletion come from
 * inherited QueryServiceBase methods. Issue lists are filtered and paginated before user aliases
 * are resolved, so resolution only touches the returned page. Both trend endpoints go through
 * getTrend; JSON splits the resulting pairs into two parallel lists, while CSV writes one row per
 * pair.
 */
package com.melnevo.service.issues;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.index.issues.model.UserResolvedMelnevoIssue;
import com.melnevo.index.utils.CsvServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.util.MoreMediaTypes;
import org.solmerio.engine.service.api.util.ResponseUtils;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.supercsv.io.CsvListWriter;

/** Query API for Melnevo issues. */
@Path("api/projects/{project}/issue-query")
public class IssueQueryService extends QueryServiceBase {

	/** Performs the query given and retrieves a list of issues based on it */
	@GET
	@Operation(summary = "Perform issue query", description = "Retrieves the size and list of issues for the query.", tags = {
			"Issues", "Test Gap Analysis" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not process query.", content = @Content(mediaType = "application/json", schema = @Schema(implementation = QueryParserFailure.class))) })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public QueryServiceBase.IssueQueryResult performIssueQuery(
			@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam("query") String query,
			@BeanParam SortAndPaginationOptions parameters) throws StorageException {
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		List<MelnevoIssue> issues = performIssueQuery(query, issueHistoryIndex);
		// The match count is taken before filtering and pagination, so the result reports the
		// total number of hits rather than the size of the returned page.
		int actualResultSize = issues.size();
		// Uses the history index's describer to sort, filter and cut the full hit list down to the
		// requested page; parameters.getNextStartIndex() is read after this call for the result.
		issues = IssueFilterUtils.applyFiltersAndPagination(issues, parameters,
				issueHistoryIndex.getDescriber());

		// Aliases are resolved only after pagination, so the alias lookup runs on the page's
		// issues alone.
		var userResolvedIssues = getUserResolvedIssues(issues);
		return QueryServiceBase.IssueQueryResult.ofIssues(actualResultSize, userResolvedIssues,
				parameters.getNextStartIndex());
	}

	/**
	 * Returns issue trend (count over time) for the given query.
	 */
	@GET
	@Path("trend")
	@Operation(summary = "Perform issue trend query", description = "Retrieves the issue trend for the query.", tags = {
			"Issues" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not process query.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public QueryTrendResult performTrendQuery(
			@Parameter(description = "Issue query") @QueryParam("query") @DefaultValue("") String query)
			throws StorageException {
		IssueHistoryIndex historyIndex = openProjectIndex(IssueHistoryIndex.class, null);
		// QueryTrendResult splits the trend pairs into two parallel lists for JSON.
		return new QueryTrendResult(getTrend(historyIndex, query));
	}

	/**
	 * Downloads the issue trend for the given query as a CSV file.
	 */
	@GET
	@Path("trend/download")
	@Operation(summary = "Get issue trend", description = "Downloads issue trend data.", tags = {
			"Issues" }, responses = {
					@ApiResponse(responseCode = "400", description = "Could not process query.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public Response getIssuesCsv(
			@Parameter(description = "Issue query", required = true, allowEmptyValue = true) @QueryParam("query") String query)
			throws StorageException {

		IssueHistoryIndex historyIndex = openProjectIndex(IssueHistoryIndex.class, null);
		// Computes the same trend as the JSON trend endpoint, so both endpoints agree for the same
		// query.
		PairList<Long, Double> trend = getTrend(historyIndex, query);
		// The callback writes header and rows into the CSV writer that createCsvString supplies,
		// and the written content comes back as a string.
		String csvSting = CsvServiceUtils.createCsvString(
				listWriter -> sendIssueTrendDataToCsvWriter(trend, listWriter));

		// The download file name starts with the service's primary public ID, followed by a fixed
		// suffix.
		return ResponseUtils.getFileDownloadResponse(csvSting, MoreMediaTypes.TEXT_CSV_TYPE,
				serviceInfo.getPrimaryPublicId() + "-issue-query-result.csv");
	}

	/**
	 * Validates a query.
	 */
	@GET
	@Path("validation")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Validate issue query", description = "Decided whether an issue query is valid", tags = {
			"Issues" })
	public boolean isQueryValid(
			@Parameter(description = "Issue query to validate", required = true, allowEmptyValue = true) @QueryParam("query") String queryTerm)
			throws StorageException {
		// Validation checks the query against the IssueQueryIndex, not the history index used when
		// running queries.
		return validateQuery(queryTerm, getQueryIndex());
	}

	/**
	 * Returns the names of all columns known for issues.
	 */
	@GET
	@Path("columns")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get available column names", description = "Returns the names of all columns that are available for issue entities", tags = {
			"Issues" })
	public List<String> getKnownColumns() throws StorageException {
		IssueHistoryIndex historyIndex = openProjectIndex(IssueHistoryIndex.class, null);

		// getKnownColumns yields a pair of lists; only the first list is returned as the column
		// names.
		return historyIndex.getKnownColumns().getFirstList();
	}

	/** Returns autocompletion suggestions for the given query token. */
	@GET
	@Path("autocomplete")
	@Operation(summary = "Get autocompletion suggestions", description = "Retrieves a list of autocompletion suggestions for the given query", tags = {
			"Issues" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public AutocompletionResult getAutocompletionSuggestions(
			@Parameter(description = "Token to generate autocompletion< suggestions for", required = true, allowEmptyValue = true) @QueryParam("token") String queryTerm)
			throws StorageException {
		IssueHistoryIndex historyIndex = openProjectIndex(IssueHistoryIndex.class, null);

		// Suggestions need both indexes: the history index and the query index.
		return getAutocompletionSuggestions(historyIndex, queryTerm, getQueryIndex());
	}

	/** Returns the trend for the given query over the entire history. */
	private PairList<Long, Double> getTrend(IssueHistoryIndex historyIndex, String queryString)
			throws StorageException {
		// The bounds 0 to Long.MAX_VALUE - 1 make the trend cover the whole history instead of a
		// time window.
		return QueryableEntityUtils.getIssueTrend(historyIndex, queryString,
				0L, Long.MAX_VALUE - 1,
				QueryableEntityUtils.QueryPreprocessorContext.of(serviceInfo, IssueQueryIndex.class));
	}

	private List<UserResolvedMelnevoIssue> getUserResolvedIssues(List<MelnevoIssue> issues)
			throws StorageException {
		var resolver = new MelnevoUserAliasResolver(UserAliasLookup.createInstance(getGlobalStorageSystem()));
		return resolver.resolveIssues(issues);
	}

	/**
	 * Writes a "date, issue-count" header, then one row per trend point in the list's order.
	 */
	private static void sendIssueTrendDataToCsvWriter(PairList<Long, Double> trendList, CsvListWriter csvListWriter)
			throws IOException {
		csvListWriter.writeHeader("date", "issue-count");

		// A new formatter is created per call because SimpleDateFormat keeps mutable state. Given
		// a Long, format treats it as milliseconds since the epoch and renders it in the JVM's
		// default time zone.
		SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		for (Pair<Long, Double> entry : trendList) {
			// The count is truncated with intValue, so a trend value of 12.7 is written as 12.
			csvListWriter.write(
					dateOnlyFormat.format(entry.getFirst()), entry.getSecond().intValue());
		}
	}

	private IssueQueryIndex getQueryIndex() throws StorageException {
		return openProjectIndex(IssueQueryIndex.class, null);
	}

	/**
	 * Response type for the trend endpoint, holding timestamps and values as two lists where entry
	 * i of one belongs to entry i of the other.
	 */
	@ExportToTypeScript
	private static class QueryTrendResult {
		@JsonProperty("trendTimestamps")
		private final List<Long> trendTimestamps = new ArrayList<>();
		@JsonProperty("trendValues")
		private final List<Double> trendValues = new ArrayList<>();

		/**
		 * Copies each pair in order, so both lists end up the same length as the trend; an empty
		 * trend gives two empty lists.
		 */
		private QueryTrendResult(PairList<Long, Double> trend) {
			for (int i = 0; i < trend.size(); i++) {
				trendTimestamps.add(trend.getFirst(i));
				trendValues.add(trend.getSecond(i));
			}
		}
	}
}
