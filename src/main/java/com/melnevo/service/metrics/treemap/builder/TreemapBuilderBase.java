package com.melnevo.service.metrics.treemap.builder;

import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.index.testgap.treemap.TreeMapNodeBase;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizerBase;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for tree map/tree builders based on {@link IMetricRetrievalStrategy}.
 *
 */
public abstract class TreemapBuilderBase<T extends TreeMapNode> {

	/**
	 * Here we prevent empty tree map nodes.
	 */
	private static final double NODE_SIZE_THRESHOLD = 0.00001;

	/**
	 * The mode defining how the history of entries will be retrieved.
	 */
	protected HistoryAccessOption historyAccessOption;

	/**
	 * The metric index of the area metric.
	 */
	protected int areaMetricIndex;

	/**
	 * Strategy for receiving metrics.
	 */
	protected IMetricRetrievalStrategy metricRetrievalStrategy;

	/**
	 * The schema of the metric directory retrieved by {@link #metricRetrievalStrategy}.
	 */
	protected MetricDirectorySchema metricDirectorySchema;

	/**
	 * Sole constructor.
	 */
	protected TreemapBuilderBase(IMetricRetrievalStrategy metricRetrievalStrategy,
			HistoryAccessOption historyAccessOption, int areaMetricIndex) {
		this.metricRetrievalStrategy = metricRetrievalStrategy;
		this.areaMetricIndex = areaMetricIndex;
		this.historyAccessOption = historyAccessOption;
	}

	/**
	 * Build treemap or tree. May be overwritten in implementing classes to do additional setup.
	 *
	 * @return the root node.
	 */
	public T buildTreeMap(UniformPath uniformPath)
			throws StorageException, TreeMapBuilderException {

		// Fetched first: the default entry and the assessment coloring both read this schema.
		metricDirectorySchema = metricRetrievalStrategy.getMetricDirectorySchema();

		List<MetricDirectoryEntry> entries = getEntriesFor(uniformPath);
		entries = filterEntries(entries,uniformPath.toString());
		// After filtering removed everything, a default entry for the requested path still gives a
		// root. This needs a modifiable list.
		if (entries.isEmpty()) {
			entries.add(MetricDirectoryIndexSynchronizerBase
					.createMetricDirectoryEntryWithDefaultValue(uniformPath.toString(), metricDirectorySchema));
		}

		// buildTreeMapNodes takes the first entry as root and needs every parent before its
		// children, so sorting must come before building.
		sortEntries(entries);
		afterEntryPreparation(entries);

		// Store value range (min value, max value)
		determineValueRange(entries);

		// Build treemap nodes for the given entries, respectively, entries to metric map
		T rootNode = buildTreeMapNodes(entries);
		// Null only if buildTreeMapNodes created no root.
		if (rootNode == null) {
			throw new TreeMapBuilderException("No data available!");
		}

		return rootNode;
	}

	private static void sortEntries(List<MetricDirectoryEntry> entries) {
		Collections.sort(entries);
	}

	/**
	 * Final preparation of entries, e.g., adding of meta data. May be overwritten in implementing classes.
	 */
	protected void afterEntryPreparation(List<MetricDirectoryEntry> entries)
			throws StorageException {
		// may be overwritten in implementing classes
	}

	/**
	 * Determines the metric's value range. Must be implemented in implementing classes.
	 */
	protected abstract void determineValueRange(List<MetricDirectoryEntry> entries)
			throws TreeMapBuilderException;

	/**
	 * Gets the metric directory entries for the given uniform path. Please note, that the resulting list must be
	 * modifiable.
	 */
	protected List<MetricDirectoryEntry> getEntriesFor(UniformPath uniformPath) throws StorageException,
			TreeMapBuilderException {

		return getEntriesFor(uniformPath, historyAccessOption);
	}

	/**
	 * Gets the metric directory entries for the given uniform path and history access option. Please note, that the
	 * resulting list must be modifiable.
	 */
	protected List<MetricDirectoryEntry> getEntriesFor(UniformPath uniformPath,
			HistoryAccessOption historyAccessOption)
			throws StorageException {
		return metricRetrievalStrategy.getMetricDirectoryEntries(Collections.singletonList(uniformPath.toString()),
				historyAccessOption);
	}

	/**
	 * Build treemap nodes from the given entries.
	 *
	 * @return root node of the tree map.
	 */
	protected T buildTreeMapNodes(List<MetricDirectoryEntry> entries) throws StorageException,
			TreeMapBuilderException {
		T root = null;

		for (MetricDirectoryEntry entry : entries) {
			if (root == null) {
				// The first entry becomes the root, and each later entry is placed by its path
				// relative to the root node's text.
				root = createNode(entry);
			} else {
				String relativePath = StringUtils.stripPrefix(entry.getUniformPath(), root.getText());
				insertEntryIntoTreeMap(entry, root, relativePath);
			}
		}

		return root;
	}

	/**
	 * Create new node for the given entry.
	 */
	protected abstract T createNode(MetricDirectoryEntry entry) throws StorageException, TreeMapBuilderException;

	/**
	 * Inserts the given entry into the given treemap.
	 */
	private void insertEntryIntoTreeMap(MetricDirectoryEntry entry, T rootNode, String localUniformPath)
			throws StorageException, TreeMapBuilderException {

		// Entries with an area below 1e-5 are dropped. Their descendants then find no parent node
		// and are dropped too.
		if (isMetricBelowThreshold(entry, areaMetricIndex)) {
			return;
		}

		T node = TreemapBuilderBase.getNodeByPath(rootNode, localUniformPath);
		// Without a matching parent node the entry is silently left out.
		if (node != null) {
			node.addChild(createNode(entry));
		}
	}

	/**
	 * Allows filtering the entries using the include/exclude pattern.
	 *
	 * @param entries
	 *            list of {@link MetricDirectoryEntry}s, needs to be a non-final list.
	 * @param rootPath
	 *            the path of the root of the metrics.
	 * @return a filtered list of entries.
	 */
	protected List<MetricDirectoryEntry> filterEntries(List<MetricDirectoryEntry> entries, String rootPath) {
		return entries;
	}

	/**
	 * Returns whether the given entry's metric value is below defined threshold.
	 */
	private static boolean isMetricBelowThreshold(MetricDirectoryEntry entry, int metricIndex) {
		// A missing area counts as 0 and so is always below the threshold.
		double area = ((Number) entry.getValueOrDefault(metricIndex, (double) 0)).doubleValue();
		return (area < NODE_SIZE_THRESHOLD);
	}

	/**
	 * Returns the node for the partial path {@code localUniformPath} from {@code rootNode}. <p/>
	 * <p/>
	 * Requirement: {@code localUniformPath} is relative to {@code rootNode}.
	 */
	private static <T extends TreeMapNodeBase<?>> T getNodeByPath(T rootNode, String localUniformPath) {
		// Example: "/a/B.java" becomes "a/B.java" and splits into ["a", "B.java"]. Only "a" is
		// walked, and that node is returned as the parent.
		localUniformPath = StringUtils.stripPrefix(localUniformPath, UniformPathUtils.SEPARATOR);
		String[] path = UniformPathUtils.splitPath(localUniformPath);

		T node = rootNode;
		// The last segment is the entry itself, so the walk stops one segment short.
		for (int i = 0; i < path.length - 1; i++) {
			T childNode = (T) node.getChild(path[i]);
			if (childNode == null) {
				return null;
			}

			node = childNode;
		}

		return node;
	}
}
