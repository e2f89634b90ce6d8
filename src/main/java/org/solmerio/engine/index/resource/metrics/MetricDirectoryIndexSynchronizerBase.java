package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the steps that build the metric directory from the metric values of the elements (files) in a
 * {@link MetricsIndex}: an entry for each element with its values in the order of the metric schema (derived metrics
 * computed from the others), and an entry for each container up to the root with the values of its children
 * aggregated as the metric sources define. Public metrics go to the {@link MetricDirectoryIndex}, hidden ones to the
 * {@link HiddenMetricDirectoryIndex}, and the public values of each changed entry to the {@link MetricTrendIndex}.
 */
public abstract class MetricDirectoryIndexSynchronizerBase extends AnalysisStepBase {

	/** The metric schema and sources. */
	@IndexAccess(indexName = "metric-schema", value = EIndexAccessMode.READ_ONLY)
	private MetricSchemaIndex metricSchemaIndex;

	/** The directory of the public metrics. */
	@IndexAccess(indexName = "metrics-dir", value = EIndexAccessMode.READ_WRITE)
	private MetricDirectoryIndex metricDirectoryIndex;

	/** The directory of the hidden metrics. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private HiddenMetricDirectoryIndex hiddenMetricDirectoryIndex;

	/** The trend of the public metrics. */
	@IndexAccess(indexName = "metric-trend", value = EIndexAccessMode.READ_WRITE)
	private MetricTrendIndex metricTrendIndex;

	/** Whether the hidden metrics are kept in the {@link HiddenMetricDirectoryIndex}. */
	@StepParameter(value = "use-hidden-metrics-index", optional = true)
	private boolean useHiddenMetricsIndex = true;

	/** Returns the index with the metric values of the elements. */
	protected abstract MetricsIndex getMetricsIndex();

	/** Returns the delta of {@link #getMetricsIndex()}. */
	protected abstract KeyDelta getMetricsDelta();

	/** Returns the path of the container up to which values are aggregated; the empty root by default. */
	protected String getRootPath() {
		return "";
	}

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException, SolmeRioException {
		KeyDelta delta = getMetricsDelta();
		if (delta.isEmpty()) {
			return;
		}
		List<byte[]> changedKeys = new ArrayList<>(delta.getAddedOrChangedKeysAsBytes());
		changedKeys.addAll(delta.getDeletedKeysAsBytes());
		updateElements(getMetricsIndex().rawIndexKeysToUniformPaths(changedKeys));
	}

	/**
	 * Updates the directories and the trend at the commit for the elements whose values in the metrics index were
	 * written outside an analysis run (e.g. uploaded external metrics).
	 */
	public static void updateElements(MetricSchemaIndex metricSchemaIndex, MetricsIndex metricsIndex,
			MetricDirectoryIndex metricDirectoryIndex, HiddenMetricDirectoryIndex hiddenMetricDirectoryIndex,
			MetricTrendIndex metricTrendIndex, CommitDescriptor commit, Collection<String> elementPaths)
			throws StorageException {
		MetricDirectoryIndexSynchronizer synchronizer = new MetricDirectoryIndexSynchronizer() {
			@Override
			protected MetricsIndex getMetricsIndex() {
				return metricsIndex;
			}

			@Override
			protected CommitDescriptor getSchedulingCommit() {
				return commit;
			}
		};
		MetricDirectoryIndexSynchronizerBase base = synchronizer;
		base.metricSchemaIndex = metricSchemaIndex;
		base.metricDirectoryIndex = metricDirectoryIndex;
		base.hiddenMetricDirectoryIndex = hiddenMetricDirectoryIndex;
		base.metricTrendIndex = metricTrendIndex;
		try {
			base.updateElements(elementPaths);
		} catch (StorageException e) {
			throw e;
		} catch (SolmeRioException e) {
			throw new StorageException(e);
		}
	}

	/** Updates the entries of the elements (files) and of their containers. */
	private void updateElements(Collection<String> paths) throws StorageException, SolmeRioException {
		MetricDirectorySchema schema = metricSchemaIndex.getFullSchema();
		List<IMetricSource> sources = metricSchemaIndex.getMetricSources();
		if (sources.size() != schema.size()) {
			throw new StorageException("Metric schema has " + schema.size() + " entries but " + sources.size()
					+ " metric sources");
		}
		for (int i = 0; i < sources.size(); i++) {
			sources.get(i).init(i, schema);
		}

		TreeSet<String> elementPaths = new TreeSet<>(paths);
		elementPaths.removeIf(path -> path == null || !isBelowRoot(path));

		new DirectoryUpdate(schema, sources).update(elementPaths);
	}

	/** Returns whether the path lies below the root path. */
	private boolean isBelowRoot(String path) {
		String rootPath = getRootPath();
		return rootPath.isEmpty() || path.startsWith(rootPath + UniformPathUtils.SEPARATOR);
	}

	/** Creates an entry with the default value of each metric of the schema, e.g. 0 for numeric metrics. */
	public static MetricDirectoryEntry createMetricDirectoryEntryWithDefaultValue(String uniformPath,
			MetricDirectorySchema schema) {
		MetricDirectoryEntry entry = new MetricDirectoryEntry(uniformPath, schema);
		for (int i = 0; i < schema.size(); i++) {
			entry.setValue(i, schema.getEntry(i).getValueType().getDefaultValue());
		}
		return entry;
	}

	/** One update of the directory for a set of changed elements. */
	private class DirectoryUpdate {

		/** The full metric schema. */
		private final MetricDirectorySchema schema;

		/** The metric source of each schema entry. */
		private final List<IMetricSource> sources;

		/** The positions of the public metrics in the full schema. */
		private final int[] publicPositions;

		/** The positions of the hidden metrics in the full schema. */
		private final int[] hiddenPositions;

		/** The entries (with all metrics) read or built so far, by uniform path. */
		private final Map<String, MetricDirectoryEntry> entries = new HashMap<>();

		/** The containers whose values must be aggregated again, deepest first. */
		private final TreeSet<String> changedContainers = new TreeSet<>(
				Comparator.comparingInt(DirectoryUpdate::getDepth).reversed().thenComparing(Comparator.naturalOrder()));

		/** The entries to store, by uniform path. */
		private final PairList<String, MetricDirectoryEntry> entriesToStore = new PairList<>();

		/** The uniform paths of the entries to remove. */
		private final List<String> entriesToRemove = new ArrayList<>();

		/** Constructor. */
		private DirectoryUpdate(MetricDirectorySchema schema, List<IMetricSource> sources) {
			this.schema = schema;
			this.sources = sources;
			List<Integer> publicList = new ArrayList<>();
			List<Integer> hiddenList = new ArrayList<>();
			for (int i = 0; i < schema.size(); i++) {
				if (schema.getEntry(i).isHidden()) {
					hiddenList.add(i);
				} else {
					publicList.add(i);
				}
			}
			publicPositions = publicList.stream().mapToInt(Integer::intValue).toArray();
			hiddenPositions = hiddenList.stream().mapToInt(Integer::intValue).toArray();
		}

		/** Updates the entries of the elements and of their containers and stores them. */
		private void update(TreeSet<String> elementPaths) throws StorageException {
			List<String> paths = new ArrayList<>(elementPaths);
			Map<String, Object[]> valuesByPath = readElementValues(paths);
			for (String path : paths) {
				Object[] values = valuesByPath.get(path);
				MetricDirectoryEntry parent = loadEntry(UniformPathUtils.getParentPath(path));
				if (values == null) {
					parent.removeChild(path);
					entriesToRemove.add(path);
				} else {
					MetricDirectoryEntry entry = new MetricDirectoryEntry(path, values);
					for (int i = 0; i < sources.size(); i++) {
						if (sources.get(i).isDerived()) {
							sources.get(i).generateValue(values, false, schema.getEntry(i));
						}
					}
					entries.put(path, entry);
					entriesToStore.add(path, entry);
					parent.insertOrUpdateChild(entry);
				}
				changedContainers.add(parent.getUniformPath());
			}

			while (!changedContainers.isEmpty()) {
				updateContainer(changedContainers.pollFirst());
			}
			store();
		}

		/**
		 * Aggregates the values of the container from its children and passes it on to its parent; a container
		 * without children is removed.
		 */
		private void updateContainer(String path) throws StorageException {
			MetricDirectoryEntry container = loadEntry(path);
			boolean hasChildren = container.hasChildren();
			if (hasChildren) {
				Object[] values = new Object[schema.size()];
				for (int i = 0; i < sources.size(); i++) {
					List<Object> childValues = new ArrayList<>();
					container.appendChildValues(i, childValues);
					if (sources.get(i).isDerived() || !childValues.isEmpty()) {
						values[i] = sources.get(i).aggregate(childValues, schema.getEntry(i));
					}
				}
				for (int i = 0; i < sources.size(); i++) {
					if (sources.get(i).isDerived()) {
						sources.get(i).generateValue(values, true, schema.getEntry(i));
					}
				}
				container.setValues(values);
				entriesToStore.add(path, container);
			} else {
				entriesToRemove.add(path);
			}

			if (path.equals(getRootPath())) {
				return;
			}
			MetricDirectoryEntry parent = loadEntry(UniformPathUtils.getParentPath(path));
			if (hasChildren) {
				parent.insertOrUpdateChild(container);
			} else {
				parent.removeChild(path);
			}
			changedContainers.add(parent.getUniformPath());
		}

		/**
		 * Reads the values of the index metrics of the elements; elements without any value are left out (they have
		 * been removed).
		 */
		private Map<String, Object[]> readElementValues(List<String> paths) throws StorageException {
			List<Integer> indexPositions = new ArrayList<>();
			List<String> partitions = new ArrayList<>();
			for (int i = 0; i < sources.size(); i++) {
				if (sources.get(i) instanceof IndexMetricSource indexSource) {
					indexPositions.add(i);
					partitions.add(indexSource.getMetricPartition());
				}
			}
			PairList<String, String> partitionsAndPaths = MetricsIndex.buildPartitionAndPathList(partitions, paths);
			List<Object> metricValues = getMetricsIndex().getMetricValues(partitionsAndPaths);

			Map<String, Object[]> valuesByPath = new HashMap<>();
			for (int i = 0; i < metricValues.size(); i++) {
				if (metricValues.get(i) == null) {
					continue;
				}
				// partition-major order: the i-th value belongs to partition i / paths.size()
				int position = indexPositions.get(i / paths.size());
				valuesByPath.computeIfAbsent(partitionsAndPaths.getSecond(i), path -> new Object[schema.size()])[position] = metricValues
						.get(i);
			}
			return valuesByPath;
		}

		/** Returns the entry of the path with all metrics, read from the indexes or created empty. */
		private MetricDirectoryEntry loadEntry(String path) throws StorageException {
			MetricDirectoryEntry entry = entries.get(path);
			if (entry != null) {
				return entry;
			}
			entry = new MetricDirectoryEntry(path, schema);
			MetricDirectoryEntry publicEntry = metricDirectoryIndex.getMetricDirectoryEntry(path);
			if (publicEntry != null) {
				copyInto(publicEntry, publicPositions, entry);
			}
			if (useHiddenMetricsIndex && hiddenPositions.length > 0) {
				MetricDirectoryEntry hiddenEntry = hiddenMetricDirectoryIndex.getMetricDirectoryEntry(path);
				if (hiddenEntry != null) {
					copyInto(hiddenEntry, hiddenPositions, entry);
				}
			}
			entries.put(path, entry);
			return entry;
		}

		/** Copies the values and child values of a partial entry to the given positions of the full entry. */
		private void copyInto(MetricDirectoryEntry partialEntry, int[] positions, MetricDirectoryEntry fullEntry) {
			Object[] partialValues = partialEntry.getValues();
			if (partialValues != null && partialValues.length == positions.length) {
				for (int i = 0; i < positions.length; i++) {
					fullEntry.setValue(positions[i], partialValues[i]);
				}
			}
			for (Map.Entry<String, Object[]> child : partialEntry.getChildMetricsMap().entrySet()) {
				if (child.getValue().length != positions.length) {
					continue;
				}
				Object[] fullValues = fullEntry.getChildMetricsMap().get(child.getKey());
				if (fullValues == null) {
					fullValues = new Object[schema.size()];
					fullEntry.setChildMetrics(child.getKey(), fullValues);
				}
				for (int i = 0; i < positions.length; i++) {
					fullValues[positions[i]] = child.getValue()[i];
				}
			}
		}

		/** Returns the part of the entry with the metrics at the given positions. */
		private MetricDirectoryEntry extract(MetricDirectoryEntry fullEntry, int[] positions) {
			MetricDirectoryEntry result = new MetricDirectoryEntry(fullEntry.getUniformPath(),
					select(fullEntry.getValues(), positions));
			Map<String, Object[]> childMetrics = new HashMap<>();
			for (Map.Entry<String, Object[]> child : fullEntry.getChildMetricsMap().entrySet()) {
				childMetrics.put(child.getKey(), select(child.getValue(), positions));
			}
			result.setChildMetrics(childMetrics);
			return result;
		}

		/** Returns the values at the positions. */
		private Object[] select(Object[] values, int[] positions) {
			Object[] result = new Object[positions.length];
			for (int i = 0; i < positions.length; i++) {
				result[i] = values[positions[i]];
			}
			return result;
		}

		/** Writes the changed entries to the directories and the trend. */
		private void store() throws StorageException {
			PairList<String, MetricDirectoryEntry> publicEntries = new PairList<>();
			PairList<String, MetricDirectoryEntry> hiddenEntries = new PairList<>();
			PairList<String, Object[]> trendValues = new PairList<>();
			for (int i = 0; i < entriesToStore.size(); i++) {
				MetricDirectoryEntry publicEntry = extract(entriesToStore.getSecond(i), publicPositions);
				publicEntries.add(entriesToStore.getFirst(i), publicEntry);
				trendValues.add(entriesToStore.getFirst(i), publicEntry.getValues());
				hiddenEntries.add(entriesToStore.getFirst(i), extract(entriesToStore.getSecond(i), hiddenPositions));
			}
			if (!entriesToRemove.isEmpty()) {
				metricDirectoryIndex.removeMetricDirectoryEntries(entriesToRemove);
				if (useHiddenMetricsIndex) {
					hiddenMetricDirectoryIndex.removeMetricDirectoryEntries(entriesToRemove);
				}
			}
			if (!publicEntries.isEmpty()) {
				metricDirectoryIndex.setMetricDirectoryEntries(publicEntries);
				metricTrendIndex.setValues(getSchedulingCommit(), trendValues);
				if (useHiddenMetricsIndex && hiddenPositions.length > 0) {
					hiddenMetricDirectoryIndex.setMetricDirectoryEntries(hiddenEntries);
				}
			}
		}

		/** Returns the number of segments of the path; 0 for the root. */
		private static int getDepth(String path) {
			if (path.isEmpty()) {
				return 0;
			}
			return UniformPathUtils.splitPath(path).length;
		}
	}
}
