package com.melnevo.service.metrics.treemap.builder;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Builder for treemap nodes that show how a metric's values changed between two commits. If a path did not exist at the
 * baseline commit, it is shown in {@link #ADDED_COLOR}. If a path did not exist in the endCommit commit (i.e. it was
 * deleted), it is shown with {@link #DELETED_COLOR}.
 */
public class ChangeTreeMapBuilder extends NumericValueTreeMapBuilderBase<Integer> {

	/** For each uniform path, shows the change between baseline and endCommit */
	private final Map<String, Integer> changeValues;

	/** Include all resources, that were changed or added before the baseline commit. */
	private final HistoryAccessOption historyAccessOptionAtStartCommit;

	/** The endCommit commit */
	private final HistoryAccessOption historyAccessOptionAtEndCommit;

	/** Paths that existed at the baseline commit but not at the to commit. */
	private Set<String> deletedPaths;

	/** Paths that did not exist at the baseline commit but exist at the to commit. */
	private Set<String> addedPaths;

	/** Color of added nodes. */
	static final Color ADDED_COLOR = Color.GREEN;

	/** Color of modified nodes. */
	static final Color EDITED_COLOR = Color.BLUE;

	/** Color of deleted nodes. */
	public static final Color DELETED_COLOR = Color.RED;

	/**
	 * Create tree map builder.
	 *
	 * @param historyAccessOptionAtStartCommit
	 * 			access to all resources that were changed or added before the baseline commit.
	 * @param metricRetrievalStrategyForEndCommit
	 * 			metric retrieval strategy for end commit.
	 * @param historyAccessOptionAtEndCommit
	 * 			access to all resources that were changed or added before the endCommit commit.
	 * @param areaMetricIndex
	 * 			index of the metric used for the node area.
	 * @param changeValues
	 * 			for each uniform path, shows the change between baseline and end commit.
	 */
	public ChangeTreeMapBuilder(HistoryAccessOption historyAccessOptionAtStartCommit,
			IMetricRetrievalStrategy metricRetrievalStrategyForEndCommit,
			HistoryAccessOption historyAccessOptionAtEndCommit, int areaMetricIndex,
			Map<String, Integer> changeValues) {
		// Metric values come only from the end commit. The start commit is used only to tell which
		// paths were added or deleted.
		super(null, null, metricRetrievalStrategyForEndCommit, historyAccessOptionAtEndCommit, areaMetricIndex,
				EDITED_COLOR, EDITED_COLOR);
		this.changeValues = changeValues;
		this.historyAccessOptionAtStartCommit = historyAccessOptionAtStartCommit;
		this.historyAccessOptionAtEndCommit = historyAccessOptionAtEndCommit;
	}

	@Override
	protected Map<String, Integer> calculateValues(String pathPrefix) {
		// The change values are computed ahead of time, so the path prefix is ignored.
		return changeValues;
	}

	@Override
	protected List<MetricDirectoryEntry> getEntriesFor(UniformPath uniformPath)
			throws StorageException, TreeMapBuilderException {
		Map<String, MetricDirectoryEntry> startEntries = getEntryMap(uniformPath, historyAccessOptionAtStartCommit);
		Map<String, MetricDirectoryEntry> endEntries = getEntryMap(uniformPath, historyAccessOptionAtEndCommit);

		Map<String, MetricDirectoryEntry> mergedEntries = new HashMap<>(endEntries);
		// A path present at both commits keeps its end entry. A path only at the start is still
		// included, so deleted paths appear in the treemap.
		startEntries.forEach((path, entry) -> mergedEntries.merge(path, entry, (endEntry, startEntry) -> endEntry));

		// Recomputed on every call. determineColor reads these sets, so it must only run after
		// getEntriesFor; before that they are null.
		deletedPaths = CollectionUtils.differenceSet(startEntries.keySet(), endEntries.keySet());
		addedPaths = CollectionUtils.differenceSet(endEntries.keySet(), startEntries.keySet());

		return createArtificialEntries(new ArrayList<>(mergedEntries.values()));
	}

	private Map<String, MetricDirectoryEntry> getEntryMap(UniformPath pathPrefix,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		// This calls the two-argument overload, not the overridden single-argument method, so
		// there is no recursion.
		List<MetricDirectoryEntry> entries = getEntriesFor(pathPrefix, historyAccessOption);

		Map<String, MetricDirectoryEntry> result = new HashMap<>();
		for (MetricDirectoryEntry entry : entries) {
			// If a uniform path occurs twice, the later entry replaces the earlier one.
			result.put(entry.getUniformPath(), entry);
		}
		return result;
	}

	@Override
	protected Color determineColor(MetricDirectoryEntry entry) {
		if (deletedPaths.contains(entry.getUniformPath())) {
			return DELETED_COLOR;
		}
		if (addedPaths.contains(entry.getUniformPath())) {
			return ADDED_COLOR;
		}
		return super.determineColor(entry);
	}

}
