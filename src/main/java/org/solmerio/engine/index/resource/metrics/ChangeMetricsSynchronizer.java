package org.solmerio.engine.index.resource.metrics;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.history.ElementHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class is responsible for maintaining the change-metric values in the metrics index for
 * elements that have changes, i.e. the {@value #LAST_CHANGED_METRICS_INDEX_PARTITION} and
 * {@value #CHANGE_COUNT_METRICS_INDEX_PARTITION} values.
 */
public class ChangeMetricsSynchronizer {

	/** The metrics index partition holding the last changed timestamp. */
	public static final String LAST_CHANGED_METRICS_INDEX_PARTITION = "last-changed";

	/** The metrics index partition holding the change count. */
	public static final String CHANGE_COUNT_METRICS_INDEX_PARTITION = "change-count";

	/** The commit for these changes. */
	private final CommitDescriptor commit;

	/** Metrics index to update. */
	private MetricsIndex metricsIndex;

	/** Previous metrics index, used for reading change counts from the previous commit. */
	private MetricsIndex previousMetricsIndex;

	/** Element history index. */
	private final ElementHistoryIndex elementHistoryIndex;

	/** Deltas as computed by the respective location index. */
	private final KeyDelta changes;

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Constructor.
	 * 
	 * @param metricsIndex
	 *            metrics index to update.
	 * @param previousMetricsIndex
	 *            previous metrics index, used for reading the change counts from the previous
	 *            commit.
	 * @param elementHistoryIndex
	 *            element history index.
	 * @param changes
	 *            deltas as computed by the respective location index
	 */
	public ChangeMetricsSynchronizer(CommitDescriptor commit, MetricsIndex metricsIndex,
			MetricsIndex previousMetricsIndex, ElementHistoryIndex elementHistoryIndex, KeyDelta changes) {
		this.commit = commit;
		this.metricsIndex = metricsIndex;
		this.previousMetricsIndex = previousMetricsIndex;
		this.elementHistoryIndex = elementHistoryIndex;
		this.changes = changes;
	}

	/** Call this to update the metrics using an instance of this class. */
	public void synchronize() throws StorageException {
		// Every added or changed key is stamped with this commit's timestamp as its last-changed
		// value.
		PairList<String, Long> values = new PairList<>();
		for (String added : changes.getAddedOrChangedKeysAsStrings()) {
			values.add(added, commit.getTimestamp());
		}

		metricsIndex.setMetricValues(values, LAST_CHANGED_METRICS_INDEX_PARTITION);

		// Old change counts are read from metricsIndex inside this call, before they are
		// overwritten.
		updateChangeCount();

		// Deleted keys are removed from both partitions last. They never reach the change-count
		// computation.
		metricsIndex.removeEntries(changes.getDeletedKeysAsStrings(), LAST_CHANGED_METRICS_INDEX_PARTITION,
				CHANGE_COUNT_METRICS_INDEX_PARTITION);
	}

	/**
	 * Updates the change counts for added or changed elements. This needs to handle all kinds of
	 * element changes, see {@link EChangeType}.
	 */
	private void updateChangeCount() throws StorageException {
		// Load the current change counts of the added or changed paths
		PairList<String, String> partitionsAndPaths = new PairList<>();
		// partitionsAndPaths, historyEntries and oldMetricValues are built from the same key list.
		// computeChangeCountValues relies on position i referring to the same path in all three.
		for (String added : changes.getAddedOrChangedKeysAsStrings()) {
			partitionsAndPaths.add(CHANGE_COUNT_METRICS_INDEX_PARTITION, added);
		}
		List<ElementHistoryEntry> historyEntries = elementHistoryIndex
				.getHistoryEntries(changes.getAddedOrChangedKeysAsStrings());
		List<Object> oldMetricValues = metricsIndex.getMetricValues(partitionsAndPaths);

		metricsIndex.setMetricValues(
				computeChangeCountValues(partitionsAndPaths.extractSecondList(), historyEntries, oldMetricValues),
				CHANGE_COUNT_METRICS_INDEX_PARTITION);
	}

	/**
	 * Computes the new change count values given the old ones
	 * 
	 * @param uniformPaths
	 *            the paths to compute the change count for
	 * @param historyEntries
	 *            the history entries for the paths
	 * @param oldChangeCounts
	 *            the old change counts for the paths if available
	 * @return a list of new values
	 * @throws StorageException
	 *             if accessing the previous items from the index fail.
	 * @throws AssertionError
	 *             if a change type is unknown
	 */
	private PairList<String, Double> computeChangeCountValues(List<String> uniformPaths,
			List<ElementHistoryEntry> historyEntries, List<Object> oldChangeCounts)
			throws AssertionError, StorageException {
		PairList<String, Double> newValues = new PairList<>();
		for (int i = 0; i < uniformPaths.size(); i++) {
			// The count stays 0 when there is no history entry, for an add or an external upload,
			// and for an edit whose old value is missing.
			double changeCount = 0;
			ElementHistoryEntry historyEntry = historyEntries.get(i);
			if (historyEntry != null) {
				switch (historyEntry.getChangeType()) {
				case ADD:
				case EXTERNAL_ANALYSIS_UPLOAD:
					break;
				case COPY:
				case MOVE:
					// Copies and moves inherit the origin path's count from the previous commit's
					// index without incrementing it. The origin may no longer exist in the current
					// index.
					changeCount = getPreviousChangeCount(historyEntry.getOriginPath());
					break;
				case EDIT:
					if (oldChangeCounts.get(i) == null) {
						LOGGER.error("Expecting metric value for edited path: " + uniformPaths.get(i));
						break;
					}
					// The stored value must be a Double for this cast to work. An old count of 3.0
					// becomes 4.0.
					changeCount = 1 + (double) oldChangeCounts.get(i);
					break;
				case DELETE:
					// deleted keys are removed separately in synchronize()
					CCSMAssert.fail("Not expected to be called for deleted keys");
					break;
				default:
					CCSMAssert.fail("Unknown change type: " + historyEntry.getChangeType());
				}
			}

			newValues.add(uniformPaths.get(i), changeCount);
		}

		return newValues;
	}

	/**
	 * Returns the change count of the previous commit for the given path.
	 * 
	 * @throws StorageException
	 *             if something goes wrong accessing the index.
	 */
	private int getPreviousChangeCount(String uniformPath) throws StorageException {
		// Counts are stored as Double and truncated to int, so 4.0 becomes 4. A missing value
		// gives 0.
		Double previousValue = (Double) previousMetricsIndex.getMetricValue(CHANGE_COUNT_METRICS_INDEX_PARTITION,
				uniformPath);
		if (previousValue != null) {
			return previousValue.intValue();
		}

		return 0;
	}

}
