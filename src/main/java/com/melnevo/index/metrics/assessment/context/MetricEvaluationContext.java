/*
 * Reads metric values for one fixed path and user. It also keeps two points in history that can be
 * changed: the current one and an optional baseline. Each query first resolves a retrieval
 * strategy for the path being read through the factory. It then reads that strategy's metric
 * directory schema at the chosen point to find the metric's value position, and finally takes the
 * value at that position from the path's entry. The setters only change which point later queries
 * read at, so they must be called before the queries they should affect.
 */
package com.melnevo.index.metrics.assessment.context;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.configuration.instance.EMetricSchemaSource;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.uniformpath.UniformPath;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

/**
 * Reads the metric values of a path from the project's metric indexes. A threshold whose metric comes from another
 * source than the code (tests, issues, ...) names the path of that source in its sub path and is read there.
 */
public class MetricEvaluationContext implements IMetricEvaluationContext {

	private final IStorageInfo storageInfo;

	/** The evaluated path. */
	private final String uniformPath;

	private final User user;

	/**
	 * Defaults to the unbranched head, so a context whose setter is never called reads the latest
	 * state.
	 */
	private HistoryAccessOption currentHistoryAccessOption = HistoryAccessOption.readHeadUnbranched();

	/**
	 * Null means there is no baseline; baseline reads then return empty without touching storage.
	 */
	private @Nullable HistoryAccessOption baselineHistoryAccessOption;

	/** Constructor. */
	public MetricEvaluationContext(IStorageInfo storageInfo, String uniformPath, User user) {
		this.storageInfo = storageInfo;
		this.uniformPath = uniformPath;
		this.user = user;
	}

	/** {@inheritDoc} */
	@Override
	public void setCurrentHistoryAccessOption(HistoryAccessOption historyAccessOption) {
		this.currentHistoryAccessOption = historyAccessOption;
	}

	/** {@inheritDoc} */
	@Override
	public void setBaselineHistoryAccessOption(@Nullable HistoryAccessOption baselineHistoryAccessOption) {
		this.baselineHistoryAccessOption = baselineHistoryAccessOption;
	}

	/** {@inheritDoc} */
	@Override
	public boolean doesMetricDirectoryEntryExistAtCurrentAccessOption() throws StorageException {
		UniformPath path = UniformPathCompatibilityUtil.convert(uniformPath);
		// Checks the context's own path, not a threshold's sub path; the strategy returning no
		// entry (null) gives false.
		return getStrategy(path).getMetricDirectoryEntry(path, currentHistoryAccessOption) != null;
	}

	/** {@inheritDoc} */
	@Override
	public String getThresholdPath(EvaluatedMetricThreshold threshold) {
		// A sub path only redirects thresholds of other sources than code. For example, a
		// test-metrics threshold with sub path "tests/a" is read at "tests/a", while a
		// code-metrics threshold with a sub path is still read at the evaluated path.
		if (threshold.isSubPathUsed() && threshold.getMetricSchemaSource() != EMetricSchemaSource.CODE_METRICS) {
			return threshold.getSubPath();
		}
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<MetricDirectorySchemaEntry> getMetricDirectorySchemaEntry(EvaluatedMetricThreshold threshold)
			throws StorageException {
		// The schema is resolved for the threshold's path at the current point, so a metric that
		// appears only at the baseline yields empty here.
		MetricDirectorySchema schema = getStrategy(threshold).getMetricDirectorySchema(currentHistoryAccessOption);
		int position = schema.getValuePosition(threshold.getMetricName());
		// The schema reports NOT_AVAILABLE_VALUE_POSITION for a metric name it does not contain.
		if (position == MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION) {
			return Optional.empty();
		}
		return Optional.of(schema.getEntry(position));
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Object> getMetricValueAtCurrentHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		return getMetricValue(threshold, currentHistoryAccessOption);
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Object> getMetricValueAtBaselineHistoryAccessOption(EvaluatedMetricThreshold threshold)
			throws StorageException {
		if (baselineHistoryAccessOption == null) {
			return Optional.empty();
		}
		return getMetricValue(threshold, baselineHistoryAccessOption);
	}

	/** Returns the threshold's metric value at the threshold's path at the given point in history. */
	private Optional<Object> getMetricValue(EvaluatedMetricThreshold threshold, HistoryAccessOption historyAccessOption)
			throws StorageException {
		// The schema and the entry come from the same strategy and the same point in history, so
		// the position found in the schema indexes that entry's values.
		UniformPath path = UniformPathCompatibilityUtil.convert(getThresholdPath(threshold));
		IMetricRetrievalStrategy strategy = getStrategy(path);
		MetricDirectorySchema schema = strategy.getMetricDirectorySchema(historyAccessOption);
		int position = schema.getValuePosition(threshold.getMetricName());
		if (position == MetricDirectorySchema.NOT_AVAILABLE_VALUE_POSITION) {
			return Optional.empty();
		}
		MetricDirectoryEntry entry = strategy.getMetricDirectoryEntry(path, historyAccessOption);
		// Returns empty for a missing entry, missing values, or a values array too short for the
		// position. For example, position 5 with only 3 values gives empty instead of an index
		// error.
		if (entry == null || entry.getValues() == null || entry.getValues().length <= position) {
			return Optional.empty();
		}
		// A value stored as null also gives empty, so callers cannot tell it apart from a missing
		// value.
		return Optional.ofNullable(entry.getValueWithoutNullAssert(position));
	}

	/** Returns the strategy that reads the metrics of the threshold's path. */
	private IMetricRetrievalStrategy getStrategy(EvaluatedMetricThreshold threshold) {
		return getStrategy(UniformPathCompatibilityUtil.convert(getThresholdPath(threshold)));
	}

	/** Returns the strategy that reads the metrics of the path. */
	private IMetricRetrievalStrategy getStrategy(UniformPath path) {
		// The strategy is chosen per path, so a threshold's sub path may be served by a different
		// strategy than the evaluated path.
		return MetricRetrievalStrategyFactory.getStrategy(path, storageInfo.getProjectStorageSystem(),
				storageInfo.getGlobalStorageSystem(), user);
	}
}
