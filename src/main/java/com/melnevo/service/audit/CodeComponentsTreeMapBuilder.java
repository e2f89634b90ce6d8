package com.melnevo.service.audit;

import com.google.common.base.Preconditions;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.metrics.treemap.FilteredTreeMapWrapper;
import com.melnevo.service.metrics.treemap.TreemapQueryOptions;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderBase;
import com.melnevo.service.metrics.treemap.builder.MetricTreemapBuilderParameters;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import eu.galriro.check.framework.scanner.ELanguage;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Builds the treemap for the code component tree map. */
public class CodeComponentsTreeMapBuilder extends MetricTreemapBuilderBase<TreeMapNode> {

	/**
	 * Whether files directly in the selected folder are grouped into the single
	 * component "/".
	 */
	private static final boolean GROUP_FILES_IN_ROOT_FOLDER = true;

	private final UniformPath selectedUniformPath;
	private String highlightColor;
	private final Optional<Pattern> highlightPattern;
	private final CodeComponentsTreeMapService.EVisualizationContent visualizationContent;

	/** Maps the component id to the colors they have. */
	private final Map<String, Color> colorByComponentId = new LinkedHashMap<>();

	/**
	 * Creates a new builder instance.
	 *
	 * @param metricRetrievalStrategy  The metric retrieval strategy used
	 *                                 for retrieving the metrics.
	 * @param uniformPath              The path within the given
	 *                                 metricRetrievalStrategy to use.
	 * @param treemapRequestOptions    Tree map request options.
	 */
	protected CodeComponentsTreeMapBuilder(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, UniformPath uniformPath,
			TreemapQueryOptions treemapRequestOptions, String highlightColor, Optional<Pattern> highlightPattern,
			CodeComponentsTreeMapService.EVisualizationContent visualizationContent) {
		super(metricRetrievalStrategy, historyAccessOption, treemapRequestOptions.areaMetricIndex,
				new MetricTreemapBuilderParameters(treemapRequestOptions.includePattern,
						treemapRequestOptions.excludePattern, treemapRequestOptions.colorMetricIndex,
						treemapRequestOptions.colorMetricDefaultValue, treemapRequestOptions.baseColor));
		selectedUniformPath = uniformPath;
		this.highlightColor = highlightColor;
		this.highlightPattern = highlightPattern;
		this.visualizationContent = visualizationContent;
	}

	/**
	 * Component colors must exist before super builds nodes, because createNode looks them up in
	 * colorByComponentId.
	 */
	@Override
	protected TreeMapNode buildTreeMapNodes(List<MetricDirectoryEntry> entries)
			throws StorageException, TreeMapBuilderException {
		computeComponents(entries);
		return super.buildTreeMapNodes(entries);
	}

	private void computeComponents(List<MetricDirectoryEntry> entries) {
		// Insertion order decides which component gets which color index and the order of the
		// legend.
		LinkedHashSet<String> allComponentIds = new LinkedHashSet<>();
		Set<String> nonEmptyComponentIds = new HashSet<>();

		// Computation of the component ids.
		for (MetricDirectoryEntry entry : entries) {
			double areaMetricValue = entry.getDoubleValue(areaMetricIndex);
			String componentId = computeComponentId(entry);
			allComponentIds.add(componentId);

			// Components whose files all have zero area get the neutral color and use no color
			// index.
			if (areaMetricValue > 0) {
				nonEmptyComponentIds.add(componentId);
			}
		}

		assignColorToComponents(allComponentIds, nonEmptyComponentIds);
	}

	private void assignColorToComponents(LinkedHashSet<String> allComponentIds, Set<String> nonEmptyComponentIds) {
		// Sized to the non-empty components, so usedColorCount stays below the
		// GeneratedColorManager bound.
		int neededColorCount = nonEmptyComponentIds.size();
		IColorManager colorManager = createColorManager(neededColorCount);

		int usedColorCount = 0;
		for (String componentId : allComponentIds) {
			if (!nonEmptyComponentIds.contains(componentId)) {
				colorByComponentId.put(componentId, colorManager.getNeutralColor());
			} else {
				/** Check for highlight pattern match. */
				if (highlightPattern.isPresent() && !highlightPattern.get().matcher(componentId).find()) {
					colorByComponentId.put(componentId, colorManager.getNeutralColor());
					usedColorCount++;
				} else {
					colorByComponentId.put(componentId, colorManager.getColor(usedColorCount));
					usedColorCount++;
				}
			}
		}
	}

	private String computeComponentId(MetricDirectoryEntry entry) {
		if (visualizationContent == CodeComponentsTreeMapService.EVisualizationContent.TOP_LEVEL_COMPONENTS) {
			String uniformPath = entry.getUniformPath();
			// Makes the path relative to the selection. With "src" selected, "src/ui/A.java"
			// becomes component "ui" and "src/A.java" becomes "/".
			uniformPath = StringUtils.stripPrefix(uniformPath, selectedUniformPath + "/");
			if (GROUP_FILES_IN_ROOT_FOLDER) {
				if (!uniformPath.contains("/")) {
					return "/";
				}
			}
			return StringUtils.getFirstPart(uniformPath, "/");
		} else if (visualizationContent == CodeComponentsTreeMapService.EVisualizationContent.LANGUAGES) {
			return getLanguage(entry).toString();
		} else {
			// Any other visualization mode is rejected.
			throw new IllegalStateException("Unexpected value: " + visualizationContent);
		}
	}

	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		double areaMetricValue = entry.getDoubleValue(areaMetricIndex);
		String componentId = computeComponentId(entry);

		// Valid only for entries passed through computeComponents. An unknown id gives a null
		// color.
		Color componentColor = colorByComponentId.get(componentId);

		return new TreeMapNode(entry.getUniformPath(), areaMetricValue, "Component: " + componentId, componentColor);
	}

	/**
	 * Node colors come from the components, not from a color metric, so any range serves here.
	 */
	@Override
	protected Pair<Double, Double> determineValueRangeForColorMetric(List<MetricDirectoryEntry> entries) {
		// not used
		return new Pair(0.0, 1.0);
	}

	protected FilteredTreeMapWrapper getWrapper(UniformPath uniformPath)
			throws StorageException, TreeMapBuilderException {
		FilteredTreeMapWrapper treemapWrapper = new FilteredTreeMapWrapper(new ArrayList<>(), null, 1, 0, 0, 0);
		TreeMapNode treemap = buildTreeMap(uniformPath);

		treemapWrapper.setTreemap(treemap);
		return treemapWrapper;
	}

	private static ELanguage getLanguage(MetricDirectoryEntry entry) {
		return ELanguage.fromPath(entry.getUniformPath());
	}

	/** Return a color manager that can be used for the selected type of coloring. */
	protected IColorManager createColorManager(int colorCount) {

		if (highlightPattern.isPresent()) {
			// highlightColor must be a form that Color.decode accepts, such as "#FF0000".
			// Otherwise it throws NumberFormatException.
			return new PredefinedColorManager(Color.decode(highlightColor));
		} else {
			return new GeneratedColorManager(colorCount);
		}
	}

	/**
	 * Legend keys are component ids in first-seen order, each mapped to its color hash.
	 */
	public LinkedHashMap<String, String> getColorHashByLegendText() {
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		for (Map.Entry<String, Color> entry : colorByComponentId.entrySet()) {
			result.put(entry.getKey(), computeColorHash(entry.getValue()));
		}
		return result;
	}

	/** Computes the "#RRGGBB" hash representing the given color. */
	protected static String computeColorHash(Color colorValue) {
		// For example, Color(255, 128, 0) gives "#FF8000".
		return String.format("#%02X%02X%02X", colorValue.getRed(), colorValue.getGreen(), colorValue.getBlue());
	}

	/** Interface for the color manager. */
	private interface IColorManager {

		/** Returns the neutral color that is used for unassigned componentIds. */
		Color getNeutralColor();

		/** Returns a color by index. */
		Color getColor(int colorIndex);
	}

	/** A color manager that uses the given color as predefined base color. */
	protected static class PredefinedColorManager implements IColorManager {

		private Color colorToUse;

		public PredefinedColorManager(Color color) {
			this.colorToUse = color;
		}

		/** {@inheritDoc} */
		@Override
		public Color getNeutralColor() {
			// White marks components that are not colored.
			return Color.WHITE;
		}

		@Override
		public Color getColor(int colorIndex) {
			// Every colored component gets the same color, whatever its index.
			return this.colorToUse;
		}
	}

	/** Color manager that automatically generates any number of colors. */
	protected static class GeneratedColorManager implements IColorManager {

		private final int colorCount;

		/**
		 * Creates a new color manager that can generate @colorCount colors.
		 */
		public GeneratedColorManager(int colorCount) {
			this.colorCount = colorCount;
		}

		/** {@inheritDoc} */
		@Override
		public Color getNeutralColor() {
			return Color.WHITE;
		}

		/**
		 * Generates the actual color to use.
		 *
		 * @throws IndexOutOfBoundsException
		 *                                   if colorIndex >= colorCount
		 */
		@Override
		public Color getColor(int colorIndex) {
			// Throws when colorIndex is negative or not below colorCount. With colorCount 0, every
			// call throws.
			Preconditions.checkElementIndex(colorIndex, colorCount);

			// make colors different
			float colorValue = (float) colorIndex / colorCount;

			// invert colors
			colorValue = 1.0f - colorValue;

			// change colors to be similar in look and feel with each other
			colorValue += 0.73;
			// Wraps the hue back into [0, 1]. For example, with 4 colors, index 1 gives 0.25, then
			// 0.75 inverted, then 1.48, which wraps to 0.48. Index 0 gives 0.73.
			if (colorValue > 1.0f) {
				colorValue -= 1.0f;
			}

			// Full saturation and brightness, so only the hue tells the components apart.
			return Color.getHSBColor(colorValue, 1.0f, 1.0f);
		}

	}
}
