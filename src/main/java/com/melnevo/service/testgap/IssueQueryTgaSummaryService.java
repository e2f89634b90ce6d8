/*
 * Computes one combined test-gap state count over all issues matched by an issue query. The GET
 * and POST endpoints take the query from the URL and differ only in how the coverage source
 * parameters are bound (query string or form). Both go through processRequest. It first checks
 * read permission on the cross-annotation projects, then runs the query to get issue ids, and
 * assesses each issue's TGA data with one mapping cache preloaded for all ids. Finally it sums the
 * per-issue state counts into a TgaSummary. Query parse or compile errors become 400 responses.
 */
package com.melnevo.service.testgap;

import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.assessment.AssessedTgaData;
import com.melnevo.index.testgap.assessment.TgaAggregationUtils;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.IssueTgaParameters;
import com.melnevo.index.testgap.query.TgaIssueRequest;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.service.issues.IssuesLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndexCache;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CounterSet;

/** Issue Query TGA Summary Service */
@Path("api/projects/{project}/issue-query/tga-summary")
public class IssueQueryTgaSummaryService extends CrossAnnotationServiceBase {

	/**
	 * The ETag mixes in the analysis state, the request itself and the issues' last-updated
	 * contributor, so a changed issue, new analysis results or different parameters all produce a
	 * new tag.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get Issue Query TGA Summary",
			description = "Retrieves the TGA summary for a set of issues matched by the given query.",
			responses = @ApiResponse(responseCode = "400", description = "Could not process provided query"),
			tags = { "Test Gap Analysis", "Issues" })
	@Cache(
			maxAge = 1,
			eTagContributors = {
					AnalysisStateContributor.class,
					RequestContributor.class,
					IssuesLastUpdatedContributor.class
			})
	public TgaSummary getIssueTgaSummary(
			@Parameter(description = "The issue query", required = true, allowEmptyValue = true)
			@QueryParam("query")
			String query,
			@BeanParam IssueTgaParameters issueTgaParameters,
			@BeanParam CoverageSourceQueryParameters coverageSourceParameters
	) throws StorageException {
		return processRequest(query, coverageSourceParameters, issueTgaParameters);
	}

	@POST
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(
			summary = "Get Issue Query TGA Summary",
			description =
					"Retrieves the TGA summary for a set of issues matched by the given query. "
							+ "Is equivalent to the GET endpoint, but allows to work around too long URLs. "
							+ "However GET should be preferred as the GET request is cachable.",
			responses = @ApiResponse(responseCode = "400", description = "Could not process provided query"),
			tags = { "Test Gap Analysis", "Issues" })
	public TgaSummary postIssueTgaSummary(
			@Parameter(description = "The issue query", required = true)
			@QueryParam("query")
			String query,
			@BeanParam CoverageSourceFormParameters coverageSourceParameters,
			@BeanParam IssueTgaParameters issueTgaParameters
	) throws StorageException {
		return processRequest(query, coverageSourceParameters, issueTgaParameters);
	}

	private TgaSummary processRequest(String query, CoverageSourceParameterBase coverageSourceParameters,
									  IssueTgaParameters issueTgaParameters) throws StorageException {
		// The permission check runs before any query or index access, so a caller without read
		// rights in a requested coverage source project fails before any data is loaded.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		Collection<AssessedTgaData> dataPerIssue = processIssueQuery(
				serviceInfo,
				query,
				coverageSourceParameters,
				issueTgaParameters);

		// CounterSet adds counts per state. For example, if one issue yields {X: 3, Y: 1} and
		// another {X: 2}, the total is {X: 5, Y: 1}. A query matching no issues gives an empty
		// counter.
		CounterSet<ETestGapState> totalStateCount = new CounterSet<>();
		dataPerIssue.forEach(assessedData -> totalStateCount.add(TgaAggregationUtils.countStates(assessedData)));

		return new TgaSummary(totalStateCount);
	}

	/**
	 * Resolves the query to issue ids on one of two paths, depending on whether the project has an
	 * index named "issues", then hands the ids to getAssessedTgaData.
	 */
	private static Collection<AssessedTgaData> processIssueQuery(IMelnevoServiceInfo serviceInfo, String issueQuery,
																 CoverageSourceParameterBase coverageSourceParameters,
																 IssueTgaParameters issueTgaParameters)
			throws StorageException {
		// The history index is opened up front because both query paths evaluate the query against
		// it.
		IssueHistoryIndex issueHistoryIndex = serviceInfo.getProjectStorageSystem()
				.openProjectIndex(IssueHistoryIndex.class, null);
		QueryableEntityUtils.QueryPreprocessorContext queryPreprocessorContext = QueryableEntityUtils.QueryPreprocessorContext
				.of(serviceInfo, IssueQueryIndex.class);

		boolean hasIssueIndex = serviceInfo.getProjectStorageSystem().hasIndex("issues");
		List<MelnevoIssue.MelnevoIssueId> issueIds;
		try {
			if (hasIssueIndex) {
				IssueIndex issueIndex = serviceInfo.getProjectStorageSystem()
						.openProjectIndex(IssueIndex.class, null);
				// The key context gives the query utility every key of the issue index and a way
				// to turn an internal key into an issue id. The query is evaluated at the current
				// wall-clock time.
				issueIds = QueryableEntityUtils.performQueryWithEmptyHandling(
						issueQuery,
						new QueryableEntityUtils.KeyContext<>(issueIndex::getAllKeys,
								MelnevoIssue.MelnevoIssueId::fromInternalId),
						issueHistoryIndex,
						System.currentTimeMillis(),
						queryPreprocessorContext);
			} else {
				// Without the issues index, the query runs directly on the history index,
				// converting internal ids with the same factory as the other path.
				issueIds = QueryableEntityUtils.runIssueQueryNow(
						issueHistoryIndex,
						issueQuery,
						MelnevoIssue.MelnevoIssueId::fromInternalId,
						queryPreprocessorContext);
			}
		} catch (QueryParsingException | QueryCompilationException e) {
			// Both parsing and compilation failures are mapped to a 400 that carries the
			// underlying message, so a malformed user query does not surface as a server error.
			throw new BadRequestException("Could not process query: " + e.getMessage(), e);
		}
		return getAssessedTgaData(issueIds, serviceInfo, coverageSourceParameters, issueTgaParameters);
	}

	private static Collection<AssessedTgaData> getAssessedTgaData(List<MelnevoIssue.MelnevoIssueId> issueIds,
																  IMelnevoServiceInfo serviceInfo,
																  CoverageSourceParameterBase coverageSourceParameters,
																  IssueTgaParameters issueTgaParameters)
			throws StorageException {
		// The mapping cache is built and preloaded once for the whole id list and then shared by
		// every per-issue request, so each request reads from the same preloaded data.
		RepositoryCommitIssueMappingIndexCache mappingIndexCache = TgaRequestUtils
				.createAndPreloadIssueMappingCache(serviceInfo, issueIds);
		Collection<AssessedTgaData> data = new ArrayList<>();

		// One request per issue, processed one after another. The returned collection keeps the id
		// order, and an empty id list yields an empty collection.
		for (MelnevoIssue.MelnevoIssueId issueId : issueIds) {
			TgaIssueRequest request = TgaIssueRequest.createRequest(
					issueId,
					coverageSourceParameters,
					issueTgaParameters,
					serviceInfo,
					mappingIndexCache);
			AssessedTgaData assessedData = request.fetchAndAssessData();
			data.add(assessedData);
		}
		return data;
	}
}
