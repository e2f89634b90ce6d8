/*
 * Serves an issue treemap for a project path. The GET handler adjusts the treemap options for the
 * path and runs the issue query to get the matching issue ids. It then builds a tree of nodes
 * under the path from those ids, the commit-to-issue mapping index and the repository log index,
 * and lays the tree out in the requested dimension. Responses are cached with an ETag built from
 * the analysis state, the request and the issue last-updated time, with a max age of 1. Query
 * syntax and compile errors surface as TreeMapBuilderException, while StorageException passes
 * straight through.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueQueryIndex;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.TreemapDimensionQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapServiceBase;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.issue.QueryableEntityUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** The service to compute and layout an issue treemap. */
@Path("api/projects/{project}/issues/treemap")
public class IssueTreemapService extends TreemapServiceBase<TreeMapNode> {

	/** Gets the issue treemap. */
	@GET
	@Operation(summary = "Get issue treemap", description = "Builds an issue treemap for the given parameters", tags = "Treemap")
	@Cache(eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
			IssuesLastUpdatedContributor.class }, maxAge = 1)
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TreeMapNode getIssueTreemap(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to build an issue treemap for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Issue query to build a treemap for") @QueryParam("query") String issueQuery,
			@BeanParam TreemapQueryOptions treemapParameters,
			@BeanParam TreemapDimensionQueryOptions dimensionParameters)
			throws StorageException, TreeMapBuilderException {

		// Runs before the node is built, so any change it makes to treemapParameters for this path
		// is seen by the builder, which reads the patterns, the area metric index and the colour
		// settings from that object.
		adjustTreemapQueryOptions(treemapParameters, uniformPath);

		// The commit descriptor is only turned into a history option here; that option reaches the
		// builder, while the issue query itself is run without it.
		TreeMapNode rootNode = computeTreemapNode(uniformPath, determineHistoryOption(commit), treemapParameters,
				issueQuery);
		// Layout is a separate step on the finished tree, and the dimension comes from the second
		// bean parameter.
		return layoutTreemap(rootNode, dimensionParameters.getDimension());
	}

	private TreeMapNode computeTreemapNode(UniformPath uniformPath, HistoryAccessOption historyAccessOption,
			TreemapQueryOptions treemapParameters, String issueQuery) throws StorageException, TreeMapBuilderException {
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		List<MelnevoIssue.MelnevoIssueId> issueIds;

		try {
			// Internal ids from the query result are converted to MelnevoIssueId, and the query is
			// preprocessed with a context built from the service info and the IssueQueryIndex
			// class.
			issueIds = QueryableEntityUtils.runIssueQueryNow(issueHistoryIndex, issueQuery,
					MelnevoIssue.MelnevoIssueId::fromInternalId,
					QueryableEntityUtils.QueryPreprocessorContext.of(serviceInfo, IssueQueryIndex.class));
		} catch (QueryParsingException | QueryCompilationException e) {
			// Parse and compile failures are both wrapped with the cause kept, so callers handle a
			// single checked type for bad queries and for failed builds.
			throw new TreeMapBuilderException("Error in issue query", e);
		}

		RepositoryLogFileIndex repositoryLogFileIndex = openProjectIndex(RepositoryLogFileIndex.class, null);
		RepositoryCommitIssueMappingIndex repositoryCommitIssueMappingIndex = openProjectIndex(
				RepositoryCommitIssueMappingIndex.class, null);

		// The builder gets the patterns and the colour and area settings from the options, a
		// retrieval strategy chosen from the path, both storage systems and the current user, the
		// history option, the matched issue ids and the two repository indexes.
		IssueTreemapBuilder issueTreemapBuilder = new IssueTreemapBuilder(treemapParameters.includePattern,
				treemapParameters.excludePattern,
				MetricRetrievalStrategyFactory.getStrategy(uniformPath, getProjectStorageSystem(),
						getGlobalStorageSystem(), getUser()),
				historyAccessOption, treemapParameters.areaMetricIndex, treemapParameters.colorMetricDefaultValue,
				treemapParameters.baseColor, issueIds, repositoryCommitIssueMappingIndex, repositoryLogFileIndex);
		return issueTreemapBuilder.buildTreeMap(uniformPath);
	}

}
