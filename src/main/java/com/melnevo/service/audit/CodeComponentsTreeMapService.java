/*
 * Serves a treemap of the files under a uniform path in which either top-level components or
 * languages are colored, optionally highlighting components that match a pattern. The GET handler
 * post-processes the request options against the metric directory schema of the path's retrieval
 * strategy, turns the commit into a history option and picks the coloring mode, then hands off to
 * the builder step. That step builds the wrapper with a CodeComponentsTreeMapBuilder, copies the
 * builder's legend colors onto it and lays out the treemap last, with the requested dimension.
 */
package com.melnevo.service.audit;

import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapDimensionQueryOptions;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * The uniformPath template takes any remainder of the URL, slashes included, because of the .*
 * pattern.
 */
@Path("api/projects/{project}/audit/code-components-treemap/{uniformPath: .*}")
public class CodeComponentsTreeMapService extends ApiBase {

	public static final String PARAM_NAME_HIGHLIGHT_COLOR = "highlight-color";

	public static final String PARAM_NAME_HIGHLIGHT_TERM = "highlight-term";

	public static final String PARAM_DESCRIPTION_HIGHLIGHT_COLOR = "Color (as 6-digit hex value without preceding #) for highlighted components.";

	public static final String PARAM_DESCRIPTION_HIGHLIGHT_TERM = "Pattern to color only matching components.";

	public static final String PARAM_NAME_IS_SHOW_COMPONENTS = "is-show-components";
	public static final String PARAM_DESCRIPTION_IS_SHOW_COMPONENTS = "Specifies whether top-level components should be colored or whether languages should be colored";

	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get a treemap that colors components or languages", description = "Either top-level components or the used languages can be colored.", tags = "Audit")
	public FilteredTreeMapWrapper getTreemapWrapper(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@BeanParam TreemapQueryOptions treemapRequestOptions,
			@BeanParam TreemapDimensionQueryOptions treemapDimensions,
			@QueryParam(PARAM_NAME_HIGHLIGHT_COLOR) @Parameter(description = PARAM_DESCRIPTION_HIGHLIGHT_COLOR) String highlightColor,
			@QueryParam(PARAM_NAME_HIGHLIGHT_TERM) @Parameter(description = PARAM_DESCRIPTION_HIGHLIGHT_TERM) Pattern highlightPattern,
			@QueryParam(PARAM_NAME_IS_SHOW_COMPONENTS) @Parameter(description = PARAM_DESCRIPTION_IS_SHOW_COMPONENTS) boolean isShowComponents)
			throws StorageException, TreeMapBuilderException {
		// The options are post-processed here, before they reach the builder, so the builder is
		// given options already adjusted to the path's metric directory schema.
		treemapRequestOptions
				.postProcess(MetricRetrievalStrategyFactory
						.getStrategy(uniformPath, getProjectStorageSystem(), getGlobalStorageSystem(), getUser())
						.getMetricDirectorySchema(), false);
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// A missing is-show-components parameter arrives as false for this primitive, so by
		// default languages are colored, not components.
		EVisualizationContent visualizationContent = EVisualizationContent.TOP_LEVEL_COMPONENTS;
		if (!isShowComponents) {
			visualizationContent = EVisualizationContent.LANGUAGES;
		}
		// An absent highlight-term arrives as null and becomes an empty Optional; highlightColor
		// is passed on as given, null included.
		return createAndRunTreeMapBuilder(uniformPath, historyAccessOption, treemapRequestOptions, treemapDimensions,
				highlightColor, Optional.ofNullable(highlightPattern), visualizationContent);
	}

	private FilteredTreeMapWrapper createAndRunTreeMapBuilder(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption, TreemapQueryOptions treemapRequestOptions,
			TreemapDimensionQueryOptions treemapDimensions,
			String highlightColor, Optional<Pattern> highlightPattern, EVisualizationContent visualizationContent)
			throws StorageException, TreeMapBuilderException {

		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory
				.getStrategy(uniformPath, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());

		// The builder is tied to one path, history option and set of options; getWrapper is then
		// called with the same path.
		CodeComponentsTreeMapBuilder treeMapBuilder = new CodeComponentsTreeMapBuilder(metricRetrievalStrategy,
				historyAccessOption, uniformPath, treemapRequestOptions, highlightColor,
				highlightPattern, visualizationContent);
		FilteredTreeMapWrapper result = treeMapBuilder.getWrapper(uniformPath);

		// The builder's legend colors, keyed by legend text, are copied onto the wrapper so the
		// client gets them together with the treemap.
		result.setColorHashByLegendText(treeMapBuilder.getColorHashByLegendText());

		// Layout runs last, on the treemap the builder filled, sized by the dimension from the
		// request's dimension options; the layout call's own return value is not used.
		new MixedTreeMapAlgorithm().layout(result.getTreemap(), treemapDimensions.getDimension());
		return result;
	}

	/**
	 * Coloring modes: TOP_LEVEL_COMPONENTS when is-show-components is true, LANGUAGES otherwise.
	 */
	public enum EVisualizationContent {
		TOP_LEVEL_COMPONENTS, LANGUAGES
	}
}
