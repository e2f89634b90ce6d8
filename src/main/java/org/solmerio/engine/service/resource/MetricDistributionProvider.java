package org.solmerio.engine.service.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.shared.data.MetricDistributionEntry;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Computes metric distributions: the elements below a path are put into consecutive ranges by the value of a
 * principal metric, and the values of the requested metrics are summed per range. The boundaries b0 &lt; b1 &lt; ...
 * &lt; bn give the ranges [b0, b1), ..., [bn-1, bn); elements outside all ranges are not counted.
 */
public class MetricDistributionProvider {

	/** Returns the distribution of the leaves below the given path. */
	public List<MetricDistributionEntry> getMetricDistributionFor(UniformPath uniformPath,
			IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption historyAccessOption,
			int principalMetricIndex, List<Integer> metricIndexes, List<Double> boundaries) throws StorageException {
		List<MetricDirectoryEntry> leaves = MetricServiceUtil.extractLeaves(metricRetrievalStrategy
				.getMetricDirectoryEntries(Collections.singletonList(uniformPath.toString()), historyAccessOption));
		List<Double> sortedBoundaries = new ArrayList<>(boundaries);
		Collections.sort(sortedBoundaries);
		List<MetricDistributionEntry> result = new ArrayList<>();
		for (int range = 0; range < sortedBoundaries.size() - 1; range++) {
			double lower = sortedBoundaries.get(range);
			double upper = sortedBoundaries.get(range + 1);
			List<Double> sums = new ArrayList<>(Collections.nCopies(metricIndexes.size(), 0d));
			for (MetricDirectoryEntry leaf : leaves) {
				double principalValue = getNumericValue(leaf, principalMetricIndex);
				if (principalValue < lower || principalValue >= upper) {
					continue;
				}
				for (int i = 0; i < metricIndexes.size(); i++) {
					sums.set(i, sums.get(i) + getNumericValue(leaf, metricIndexes.get(i)));
				}
			}
			result.add(new MetricDistributionEntry(lower, upper, sums));
		}
		return result;
	}

	/**
	 * Returns the distribution at the end together with its delta against the distribution at the start.
	 */
	public MetricDistributionWithDelta getMetricDistributionWithDeltaFor(UniformPath uniformPath,
			IMetricRetrievalStrategy metricRetrievalStrategy, HistoryAccessOption startHistoryOption,
			HistoryAccessOption endHistoryOption, int principalMetricIndex, List<Integer> metricIndexes,
			List<Double> boundaries) throws StorageException {
		List<MetricDistributionEntry> start = getMetricDistributionFor(uniformPath, metricRetrievalStrategy,
				startHistoryOption, principalMetricIndex, metricIndexes, boundaries);
		List<MetricDistributionEntry> end = getMetricDistributionFor(uniformPath, metricRetrievalStrategy,
				endHistoryOption, principalMetricIndex, metricIndexes, boundaries);
		List<MetricDistributionEntry> delta = new ArrayList<>();
		for (int range = 0; range < end.size(); range++) {
			List<Double> values = new ArrayList<>();
			for (int i = 0; i < metricIndexes.size(); i++) {
				values.add(end.get(range).getValues().get(i) - start.get(range).getValues().get(i));
			}
			delta.add(new MetricDistributionEntry(end.get(range).getLowerBound(), end.get(range).getUpperBound(),
					values));
		}
		return new MetricDistributionWithDelta(end, delta);
	}

	/** Returns the numeric value of the metric at the given index; 0 if it is missing or not numeric. */
	private static double getNumericValue(MetricDirectoryEntry entry, int index) {
		Object[] values = entry.getValues();
		if (values == null || index < 0 || index >= values.length || !(values[index] instanceof Number number)) {
			return 0;
		}
		return number.doubleValue();
	}
}
