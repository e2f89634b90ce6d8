package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.index.testgap.treemap.TreeMapNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for tree builders using {@link IMetricRetrievalStrategy} and artificial metrics.
 */
public abstract class NumericValueTreeMapBuilderBase<T extends Number> extends
		MetricTreemapBuilderBase<TreeMapNode> {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * We calculate new MetricDirectoryEntries for use with this tree treemap
	 * and use them for area metric (0)
	 */
	private static final int ARTIFICIAL_AREA_METRIC_INDEX = 0;

	/**
	 * We inject the artificially calculated value metric as color metric
	 * (1)
	 */
	private static final int ARTIFICIAL_VALUE_METRIC_INDEX = 1;

	/**
	 * Area metric original index
	 */
	private int originalAreaMetricIndex;

	/**
	 * Artificial values indexed by uniform path
	 */
	private Map<String, T> valuesByUniformPath;

	/**
	 * Constructor.
	 */
	protected NumericValueTreeMapBuilderBase(Pattern includePattern, Pattern excludePattern,
			HistoryAccessOption historyAccessOption,
			IMetricRetrievalStrategy metricRetrievalStrategy, int areaMetricIndex, Object colorMetricDefault,
			Color baseColor, double customMinValue, double customMaxValue) {
		// The artificial entries always hold the area at index 0 and the computed value at index
		// 1, so both indices are fixed here. The caller's area index is kept for reading the
		// source entries.
		super(metricRetrievalStrategy, historyAccessOption, ARTIFICIAL_AREA_METRIC_INDEX,
				new MetricTreemapBuilderParameters(includePattern, excludePattern, ARTIFICIAL_VALUE_METRIC_INDEX,
						colorMetricDefault, baseColor, customMinValue, customMaxValue));

		originalAreaMetricIndex = areaMetricIndex;
	}

	/**
	 * Constructor without custom value limits.
	 */
	protected NumericValueTreeMapBuilderBase(Pattern includePattern, Pattern excludePattern,
			IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex, Object colorMetricDefault, Color baseColor) {

		// -1 equals DEFAULT_VALUE_LIMIT, so neither limit counts as set.
		this(includePattern, excludePattern, historyAccessOption, metricRetrievalStrategy, areaMetricIndex,
				colorMetricDefault, baseColor, -1, -1);
	}

	/** {@inheritDoc} */
	@Override
	public TreeMapNode buildTreeMap(UniformPath uniformPath)
			throws StorageException, TreeMapBuilderException {

		// Must run before super.buildTreeMap, because getEntriesFor, called from there, reads
		// valuesByUniformPath when building the artificial entries.
		valuesByUniformPath = calculateValues(uniformPath.toString());

		return super.buildTreeMap(uniformPath);
	}

	/**
	 * Calculate values
	 */
	protected abstract Map<String, T> calculateValues(String uniformPath) throws StorageException;

	/** {@inheritDoc} */
	@Override
	protected List<MetricDirectoryEntry> getEntriesFor(UniformPath uniformPath) throws StorageException,
			TreeMapBuilderException {
		// Entries are replaced by two-metric artificial entries before buildTreeMap filters and
		// sorts them.
		List<MetricDirectoryEntry> entries = super.getEntriesFor(uniformPath);
		return createArtificialEntries(entries);
	}

	/**
	 * Create artificial entries based on original ones. Since parent would get incomplete entries if a child gets
	 * deselected via the include/exclude pattern, the "size" of a node is replaced by the size of its children.
	 */
	protected List<MetricDirectoryEntry> createArtificialEntries(List<MetricDirectoryEntry> entries) {
		// sort in revers to get children first
		Collections.sort(entries);
		// This relies on the reversed order putting every child before its parent. A parent's list
		// of child results is then complete when the parent is reached.
		Collections.reverse(entries);

		ListMap<String, MetricDirectoryEntry> resultEntriesByParent = new ListMap<>();
		List<MetricDirectoryEntry> artificialEntries = new ArrayList<>();
		// Only the first missing or incomplete entry is logged, so a bad data set does not flood
		// the log.
		boolean problemsLogged = false;

		for (MetricDirectoryEntry entry : entries) {
			// Skipped entries add nothing to their parent's area sum.
			if (entry == null || entry.isIncomplete()) {
				if (!problemsLogged) {
					logMissingOrIncompleteEntry(entry);
					problemsLogged = true;
				}
				continue;
			}

			List<MetricDirectoryEntry> childEntries = resultEntriesByParent
					.getCollection(entry.getUniformPath());
			// A parent with no processed children gets an empty list, and its area sum is 0.
			if (childEntries == null) {
				childEntries = Collections.emptyList();
			}

			// create new entries
			MetricDirectoryEntry resultEntry = createResultEntry(entry, childEntries,
					originalAreaMetricIndex, valuesByUniformPath.get(entry.getUniformPath()));
			artificialEntries.add(resultEntry);

			// store new entry by parent for children to use
			if (!entry.getUniformPath().isEmpty()) {

				resultEntriesByParent.add(UniformPathUtils.getParentPath(entry.getUniformPath()),
						resultEntry);
			}
		}
		// The result stays in reversed order; buildTreeMap sorts it again.
		return artificialEntries;
	}

	/** Logs the handling of the missing/incomplete entry */
	private void logMissingOrIncompleteEntry(MetricDirectoryEntry entry) {
		if (entry == null) {
			LOGGER.error("Encountered missing entry");
		} else {
			LOGGER.error("Encountered incomplete entry: " + entry);
		}
	}

	/**
	 * Create a result entry for a base entry containing area and value metric. For containers the area metric is
	 * taken from the sum of the children.
	 */
	private MetricDirectoryEntry createResultEntry(MetricDirectoryEntry entry,
			Collection<MetricDirectoryEntry> childEntries, int originalAreaMetric, T value) {
		Object[] metrics = new Object[2];

		// area metric
		if (entry.hasChildren()) {
			// Sums the children's artificial area, not the original metric, so skipped children
			// lower the parent's size.
			metrics[ARTIFICIAL_AREA_METRIC_INDEX] = getMetricValueSum(childEntries, ARTIFICIAL_AREA_METRIC_INDEX);
		} else {
			metrics[ARTIFICIAL_AREA_METRIC_INDEX] = entry.getValue(originalAreaMetric);
		}

		// value metric
		if (value == null) {
			// if no metric is given (e.g. directories)
			metrics[ARTIFICIAL_VALUE_METRIC_INDEX] = 0d;
		} else {
			// Stored as double, so the color range code always sees a Number.
			metrics[ARTIFICIAL_VALUE_METRIC_INDEX] = value.doubleValue();
		}
		return new MetricDirectoryEntry(entry.getUniformPath(), metrics);
	}

	/**
	 * @return the sum of all the children of a node by a given metric index.
	 */
	private static Double getMetricValueSum(Collection<MetricDirectoryEntry> entries, int metricIndex) {
		Double result = 0d;
		for (MetricDirectoryEntry child : entries) {
			result += child.getDoubleValue(metricIndex);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	protected TreeMapNode createNode(MetricDirectoryEntry entry) {
		// areaMetricIndex is the artificial index 0 here, and the color value comes from index 1.
		return new TreeMapNode(entry.getUniformPath(), entry.getDoubleValue(areaMetricIndex),
				formatMetricValue(
						entry.getValueOrDefault(builderParameters.colorMetricIndex,
								builderParameters.colorMetricDefault)),
				determineColor(entry));
	}
}
