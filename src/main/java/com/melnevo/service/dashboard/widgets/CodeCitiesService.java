/*
 * Serves a GET endpoint that turns a project path into a code city, a treemap whose leaves also
 * carry a building height. The request's treemap options are adjusted for the path first, then
 * CodeCityBuilder reads area, color and height metrics through a retrieval strategy chosen for the
 * path and the current user, at the history point taken from the t parameter. The resulting tree
 * is laid out in a unit square and shrunk so that neighbouring buildings leave gaps.
 */
package com.melnevo.service.dashboard.widgets;

import com.melnevo.index.dashboard.widgets.CodeCityNode;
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

import java.awt.Rectangle;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The treemap service for the code city widget.
 */
@Path("api/projects/{project}/code-city")
public class CodeCitiesService extends TreemapServiceBase<CodeCityNode> {

	/**
	 * The height metric index arrives as its own query parameter, while the area and color indices
	 * and the include and exclude patterns come from the shared treemap options bean.
	 */
	@GET
	@Operation(summary = "Get code city", description = "Builds a code city for the given path.", tags = { "Dashboards",
			"Treemap" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public CodeCityNode getCodeCities(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time "
					+ "(in milliseconds since 1970) for which the data should be provided. This can optionally "
					+ "be prefixed by the name of the branch, followed by a colon.")
			@QueryParam("t")
			UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to build a code city for", required = true,
					allowEmptyValue = true)
			@QueryParam("uniform-path")
			UniformPath uniformPath, @BeanParam TreemapQueryOptions treemapParameters,
			@BeanParam TreemapDimensionQueryOptions dimensionParameters,
			@Parameter(description = "The index for the metric used to determine the height of the buildings.")
			@QueryParam("height-metric")
			int heightMetricIndex)
			throws StorageException, TreeMapBuilderException {
		// This runs before the builder is created, so the builder sees the adjusted patterns and
		// indices.
		adjustTreemapQueryOptions(treemapParameters, uniformPath);
		// determineHistoryOption turns the optional branch-and-timestamp descriptor into the
		// history option that every metric read of this request uses.
		CodeCityNode rootNode = computeRootTreemapNode(treemapParameters, heightMetricIndex, uniformPath,
				determineHistoryOption(commit));
		// The requested dimension is handed over, but the override below always lays out in a 1 by
		// 1 square.
		return layoutTreemap(rootNode, dimensionParameters.getDimension());
	}

	/**
	 * The height metric index selects the metric that sets building heights.
	 */
	private CodeCityNode computeRootTreemapNode(TreemapQueryOptions treemapParameters,
												int heightMetricIndex,
												UniformPath uniformPath, HistoryAccessOption historyAccessOption)
			throws StorageException, TreeMapBuilderException {
		// The strategy is chosen per request from the path, both storage systems and the calling
		// user, so different paths or users may read metrics differently.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// Argument order follows the builder's constructor, and the height index sits between the
		// color index and the color default.
		CodeCityBuilder codeCityBuilder = new CodeCityBuilder(treemapParameters.includePattern,
				treemapParameters.excludePattern, metricRetrievalStrategy, historyAccessOption,
				treemapParameters.areaMetricIndex, treemapParameters.colorMetricIndex,
				heightMetricIndex, treemapParameters.colorMetricDefaultValue,
				treemapParameters.baseColor);
		// The builder throws a TreeMapBuilderException when more than 30000 entries fall under the
		// path, and that exception reaches the caller unchanged.
		return codeCityBuilder.buildTreeMap(uniformPath);
	}

	/**
	 * Layout the buildings and buildings as squares without overlaps using
	 * {@link MixedTreeMapAlgorithm}.
	 */
	@Override
	protected CodeCityNode layoutTreemap(CodeCityNode rootNode, Rectangle requestedDimension) {
		// Aggregated areas are refreshed on the whole tree before layout, because the layout
		// places nodes according to their areas.
		rootNode.recalculateAreaAggregates();

		// Layout buildings squares in the unit square
		Rectangle dimension = new Rectangle(1, 1);
		// The cast picks the layout overload for ITreeMapNode, and the 1 by 1 rectangle makes
		// every resulting coordinate a fraction of the whole city.
		new MixedTreeMapAlgorithm().layout((ITreeMapNode) rootNode, dimension);

		// Make sure building do not touch but make them solid otherwise
		rootNode.shrink(.95);

		// The root that was passed in is returned after being laid out and shrunk in place.
		return rootNode;
	}
}
