/*
 * Provides the steps shared by treemap services: completing TreemapQueryOptions from the path's
 * metric schema, and laying out a finished node tree. Subclasses override isColorMetricRequired to
 * decide whether a color metric is mandatory. Responses carry a one-second max-age and ETags.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Rectangle;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * A base class for services that provide treemap data.
 */
@Cache(
		maxAge = 1,
		eTagContributors = {AnalysisStateContributor.class, RequestContributor.class}
)
public abstract class TreemapServiceBase<T extends TreeMapNode> extends ApiBase {

	protected void adjustTreemapQueryOptions(TreemapQueryOptions treemapParameters,
											 UniformPath uniformPath) throws StorageException {
		// The schema comes from a strategy built without partitions, and the options are validated
		// against it.
		treemapParameters.adjustTreemapRequestOptions(
				MetricRetrievalStrategyFactory
						.getStrategy(uniformPath, getProjectStorageSystem(),
								getGlobalStorageSystem(), getUser())
						.getMetricDirectorySchema(), isColorMetricRequired());
	}

	/**
	 * Indicates whether the color metric is required.
	 */
	protected boolean isColorMetricRequired() {
		// With false, a missing color metric is accepted, and colorMetricDefaultValue stays null.
		return false;
	}

	/**
	 * Recalculates the area aggregates of the root node and lays out the treemap.
	 */
	protected T layoutTreemap(T rootNode, Rectangle dimension) {
		// Aggregates are recalculated first, because the layout sizes each rectangle from them.
		rootNode.recalculateAreaAggregates();
		new MixedTreeMapAlgorithm().layout((ITreeMapNode) rootNode, dimension);
		return rootNode;
	}

}
