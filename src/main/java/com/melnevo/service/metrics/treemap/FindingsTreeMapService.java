/*
 * Answers the findings treemap request. It loads the findings for a path and commit, applies the
 * filter settings, and records the affected paths and finding count in a FindingsTreemapWrapper. A
 * FindingsTreeMapBuilder builds the node tree from those findings, using the "Lines of Code" value
 * position from the public metric schema. The colored leaf area is summed before the layout
 * algorithm assigns rectangles. One history option, derived from the filter's commit, is shared by
 * the mapping index, the builder and, in unbranched form, the schema lookup.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.findings.ElementFindingsServiceBase;
import com.melnevo.service.metrics.treemap.builder.FindingsTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import jakarta.ws.rs.Path;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service that produces results for the findings treemap
 */
@Path("api/projects/{project}/findings/treemap")
public class FindingsTreeMapService extends ElementFindingsServiceBase implements IFindingsTreeMapServiceApi {

	@Override
	public FindingsTreemapWrapper getTreemap(UniformPath uniformPath, TreemapDimensionQueryOptions dimensions, Color mainColor,
									  FindingsFilterSettings findingsFilterSettings)
			throws StorageException, TreeMapBuilderException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(findingsFilterSettings.getCommit());
		MetricsToArchitectureMetricsMappingIndex mappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);

		List<TrackedFinding> findingList = retrieveFindings(uniformPath, findingsFilterSettings.getCommit());

		// Filtering runs on the path's findings before anything else uses them, so the affected
		// paths, the count and the tree all reflect the filtered list only.
		List<TrackedFinding> findings = filterFindings(uniformPath, findingList, findingsFilterSettings, true)
				.getFindings();

		FindingsTreemapWrapper treemapWrapper = calculateAffectedFiles(findings);

		// The schema is read through an unbranched clone of the history option, unlike the mapping
		// index and the builder, which use the option as is.
		MetricDirectorySchema schema = openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				historyAccessOption.cloneToUnbranchedAccessOption()).getPublicSchema();

		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// The position of the "Lines of Code" value in the public schema is handed to the builder
		// together with the filtered findings and the main color.
		FindingsTreeMapBuilder treeMapBuilder = new FindingsTreeMapBuilder(findings, metricRetrievalStrategy,
				historyAccessOption, schema.getValuePosition("Lines of Code"), mainColor, mappingIndex);
		treemapWrapper.treemap = treeMapBuilder.buildTreeMap(uniformPath);
		// Computed from the freshly built tree before the layout call mutates it.
		treemapWrapper.coloredAreaSize = getColoredAreaSize(treemapWrapper.treemap);
		new MixedTreeMapAlgorithm().layout(treemapWrapper.treemap, dimensions.getDimension());
		return treemapWrapper;
	}

	/**
	 * Walks the tree iteratively, with the deque used as a stack, and adds up the area of each
	 * leaf whose color is not white. For example, leaves of area 10 in blue, 5 in white and 3 in
	 * light blue give 13. A leaf with a null color also counts, because white never equals null.
	 */
	private static double getColoredAreaSize(TreeMapNode treemap) {
		double coloredAreaSize = 0.0;
		Deque<ITreeMapNode<MetricDirectoryEntry>> nodesToBeProcessed = new ArrayDeque<>(Collections.singleton(treemap));
		while (!nodesToBeProcessed.isEmpty()) {
			ITreeMapNode<MetricDirectoryEntry> current = nodesToBeProcessed.pop();
			Collection<ITreeMapNode<MetricDirectoryEntry>> children = current.getChildren();
			if (CollectionUtils.isNullOrEmpty(children)) {
				if (!Color.WHITE.equals(current.getColor())) {
					coloredAreaSize += current.getArea();
				}
			} else {
				nodesToBeProcessed.addAll(children);
			}
		}
		return coloredAreaSize;
	}

	/**
	 * The wrapper's path set drops duplicates, while overallFindings counts every finding. For
	 * example, three findings spread over two files give two paths and an overall count of 3.
	 */
	private static FindingsTreemapWrapper calculateAffectedFiles(List<TrackedFinding> findings) {
		FindingsTreemapWrapper result = new FindingsTreemapWrapper();

		for (TrackedFinding finding : findings) {
			result.affectedUniformPaths.add(finding.getLocation().getUniformPath());
		}
		result.overallFindings = findings.size();
		return result;
	}

}
