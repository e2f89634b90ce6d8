/*
 * Builds a metric-based treemap for a uniform path, optionally at a given commit. The request
 * options are first validated and completed against the metric directory schema, and this service
 * requires a color metric. A MetricTreemapBuilder then builds the node tree from a metric
 * retrieval strategy. Finally, the base class lays the tree out in the requested dimensions.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilder;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Metric-based treemap service.
 */
@Path("api/projects/{project}/metrics/treemap")
public class TreemapService extends TreemapServiceBase<TreeMapNode> {

	/**
	 * Returns the base treemap.
	 */
	@GET
	@Operation(summary = "Get treemap", description = "Builds a treemap for the given metric.", tags = "Treemap")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public TreeMapNode getTreemap(@Parameter(description = "This parameter can be used to pass a timestamp giving the "
			+ "time (in milliseconds since 1970) for which the data should be provided. This can optionally be "
			+ "prefixed by the name of the branch, followed by a colon.") @QueryParam(
			"t") UnresolvedCommitDescriptor commit,
								  @Parameter(
										  description = "Uniform path to build a treemap for",
										  required = true, allowEmptyValue = true) @QueryParam(
										  "uniform-path") UniformPath
										  uniformPath,
								  @BeanParam TreemapQueryOptions treemapParameters,
								  @BeanParam TreemapDimensionQueryOptions dimensionParameters)
			throws StorageException, TreeMapBuilderException {
		// An AssertionError thrown anywhere in these steps is reported as 400, with the requested
		// path in the message.
		try {
			// This must run first. It fills includePattern, excludePattern,
			// colorMetricDefaultValue and baseColor, which computeTreemapNode reads and which are
			// otherwise unset. It also throws 400 for a missing or non-numeric area metric or a
			// missing color metric.
			adjustTreemapQueryOptions(treemapParameters, uniformPath);
			TreeMapNode rootNode = computeTreemapNode(treemapParameters, uniformPath,
					determineHistoryOption(commit));
			return layoutTreemap(rootNode, dimensionParameters.getDimension());
		} catch (AssertionError e) {
			throw new BadRequestException("The chosen path \"" + uniformPath + "\" is an invalid choice!", e);
		}
	}

	private TreeMapNode computeTreemapNode(TreemapQueryOptions treemapQueryOptions, UniformPath uniformPath,
										   HistoryAccessOption historyAccessOption) throws StorageException
			, TreeMapBuilderException {
		// The builder gets the options as post-processed above. When no file regexes are given,
		// includePattern defaults to matching everything, and excludePattern is null.
		MetricTreemapBuilderParameters parameters =
				new MetricTreemapBuilderParameters(treemapQueryOptions.includePattern,
						treemapQueryOptions.excludePattern, treemapQueryOptions.colorMetricIndex,
						treemapQueryOptions.colorMetricDefaultValue, treemapQueryOptions.baseColor,
						treemapQueryOptions.specifiedMinValue, treemapQueryOptions.specifiedMaxValue);

		// Unlike the schema lookup in the base class, this strategy receives the partitions.
		// getPartitions returns null when all-partitions is true, which is its default.
		IMetricRetrievalStrategy metricRetrievalStrategy =
				MetricRetrievalStrategyFactory.getStrategy(uniformPath, treemapQueryOptions.getPartitions(),
						getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		MetricTreemapBuilder metricTreemapBuilder = new MetricTreemapBuilder(metricRetrievalStrategy,
				historyAccessOption, treemapQueryOptions.areaMetricIndex, parameters);
		// The tree is built for the requested uniform path with the area metric index. The
		// builder's exceptions propagate, and only AssertionError is turned into 400.
		return metricTreemapBuilder.buildTreeMap(uniformPath);
	}

	@Override
	protected boolean isColorMetricRequired() {
		// Returning true makes post-processing reject requests whose color-metric is left at -1.
		return true;
	}

}
