package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Synchronizes the {@link MetricsIndex} using a {@link KeyDelta} */
public class MetricsIndexSynchronizer {

	private final KeyDelta contentChanges;
	private final MetricsIndex metricsIndex;

	/**
	 * Parallel lists: partitions index i pairs with values index i. addPartition keeps them the
	 * same length, as setMetricValues requires.
	 */
	private final List<String> partitions = new ArrayList<>();
	private final List<PairList<String, Serializable>> values = new ArrayList<>();

	/**
	 * @param metricsIndex
	 *            the Index to be updated
	 * @param contentChanges
	 *            the KeyDelta providing the changes to the index.
	 */
	public MetricsIndexSynchronizer(MetricsIndex metricsIndex, KeyDelta contentChanges) {
		this.metricsIndex = metricsIndex;
		this.contentChanges = contentChanges;
	}

	/**
	 * Prepares synchronization of a single partition. Provide entries in a
	 * {@link PairList} using {@code uniformPath => values}.
	 */
	public void addPartition(String partition, PairList<String, Serializable> values) {
		this.partitions.add(partition);
		this.values.add(values);
	}

	/** Performs the synchronization. */
	public void synchronize() throws StorageException {
		// Deleted keys are removed from every added partition before writing. A path both deleted
		// and supplied in values therefore ends up stored.
		metricsIndex.removeEntries(contentChanges.getDeletedKeysAsStrings(), partitions);
		metricsIndex.setMetricValues(values, partitions);
	}
}
