/*
 * Serves a GET endpoint that builds a treemap in which each path's value is the number of distinct
 * users who changed it after a baseline commit. The request's options are adjusted for the path,
 * and the t parameter becomes a history option. At that history option, the code ownership index
 * and the architecture mapping index are opened, and the baseline commit is resolved to a
 * timestamp. All of these are wired into a CodeOwnershipTreemapBuilder rooted at the requested
 * path, and its result is laid out by the base class at the requested dimension.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.code_ownership.CodeOwnershipIndex;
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

import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.user.UserAliasLookup;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The service for the treemap of the code ownership widget.
 */
@Path("api/projects/{project}/code-ownership/treemap")
public class CodeOwnershipTreemapService extends TreemapServiceBase<TreeMapNode> {

	/**
	 * Both exclusion flags are primitive booleans, so an absent query parameter yields false and
	 * nothing is excluded.
	 */
	@GET
	@Operation(summary = "Get ownership treemap", description = "Builds a code ownership treemap using the given parameters", tags = { "Dashboards",
			"Treemap" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TreeMapNode getCodeOwnershipTreemap(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. This can optionally "
					+ "be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t")
			UnresolvedCommitDescriptor commit,
			@Parameter(description = "Baseline commit to build code ownership treemap for")
			@QueryParam("baseline")
			UnresolvedCommitDescriptor baselineCommit,
			@Parameter(description = "Uniform path to build a code city for", required = true,
					allowEmptyValue = true)
			@QueryParam("uniform-path")
			UniformPath uniformPath,
			@Parameter(description = "Determines if import commits should be excluded")
			@QueryParam("exclude-import-commits")
			boolean excludeImportCommits,
			@Parameter(description = "Determines if merge commits should be excluded")
			@QueryParam("exclude-merge-commits")
			boolean excludeMergeCommits,
			@BeanParam TreemapQueryOptions treemapParameters,
			@BeanParam TreemapDimensionQueryOptions dimensionParameters)
			throws StorageException, TreeMapBuilderException {

		// This must precede building, because the builder copies patterns, area index, default
		// color value and base color from the adjusted options.
		adjustTreemapQueryOptions(treemapParameters, uniformPath);
		TreeMapNode rootNode = computeTreemapNode(uniformPath, determineHistoryOption(commit), treemapParameters,
				baselineCommit, excludeMergeCommits, excludeImportCommits);
		// Unlike the code city, this uses the base class layout with the dimension requested by
		// the client.
		return layoutTreemap(rootNode, dimensionParameters.getDimension());
	}

	private TreeMapNode computeTreemapNode(UniformPath uniformPath,
										   HistoryAccessOption historyAccessOption,
										   TreemapQueryOptions treemapParameters,
										   UnresolvedCommitDescriptor baselineCommit,
										   boolean excludeMergeCommits, boolean excludeImportCommits)
			throws StorageException, TreeMapBuilderException {
		// A new alias lookup is created from the global storage for each request and shared by
		// every path the builder counts.
		UserAliasLookup userAliasLookup = UserAliasLookup.createInstance(getGlobalStorageSystem());
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());

		// No color metric index is passed, because the builder's values come from ownership counts
		// rather than a color metric. Both indices are opened at the same history option as the
		// metric reads, so every input reflects the same point in time.
		CodeOwnershipTreemapBuilder ownershipTreemapBuilder = new CodeOwnershipTreemapBuilder(
				treemapParameters.includePattern, treemapParameters.excludePattern,
				metricRetrievalStrategy,
				historyAccessOption, treemapParameters.areaMetricIndex, treemapParameters.colorMetricDefaultValue,
				treemapParameters.baseColor,
				openCodeOwnershipIndex(historyAccessOption), excludeMergeCommits, excludeImportCommits,
				userAliasLookup,
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption),
				resolve(baselineCommit).getTimestamp());

		// buildTreeMap ends up in calculateValues for the path prefix, which supplies the per-path
		// user counts.
		return ownershipTreemapBuilder.buildTreeMap(uniformPath);
	}

	/**
	 * Opening the ownership index at the given history option makes the counted authors reflect
	 * that point in the history.
	 */
	private CodeOwnershipIndex openCodeOwnershipIndex(HistoryAccessOption historyAccessOption)
			throws StorageException {
		return openProjectIndex(CodeOwnershipIndex.class, historyAccessOption);
	}

}
