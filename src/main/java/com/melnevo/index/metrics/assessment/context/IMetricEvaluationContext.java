package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * The path that metric thresholds are evaluated for, the point in history to evaluate at and the baseline to compute
 * trends against.
 */
public interface IMetricEvaluationContext {

	/** Sets the point in history the values are read at. */
	void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption);

	/** Sets the baseline the trends are computed against; null for no trends. */
	void setBaselineHistoryAccessOption(@Nullable HistoryAccessOption baselineHistoryAccessOption);

	/** Returns whether the path has a metric entry at the current point in history. */
	boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException;

	/** Returns the path the threshold's metric is read at. */
	String getThresholdPath(EvaluatedMetricThreshold threshold);

	/** Returns the schema entry of the threshold's metric, if the metric is known at the current point in history. */
	Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(EvaluatedMetricThreshold threshold)
			throws StorageException;

	/** Returns the threshold's metric value at the current point in history, if there is one. */
	Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException;

	/** Returns the threshold's metric value at the baseline, if there is a baseline and a value at it. */
	Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException;
}
