package com.melnevo.index.metrics;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.index.configuration.analyses.BlacklistCountMetric;
import org.solmerio.engine.index.configuration.analyses.FindingsCountForAllCategoriesMetric;
import org.solmerio.engine.index.configuration.analyses.FindingsCountMetric;
import org.solmerio.engine.index.configuration.analyses.FindingsMetricBase;
import org.solmerio.engine.index.configuration.analyses.MetricNames;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.AnalysisStep;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.core.trigger.EAnalysisStepParameter;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.FindingBlacklistInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Analysis step that keeps the findings metrics of the changed files in the {@link MetricsIndex}: the numbers of the
 * alive tracked findings (all, red and yellow), the same by finding category, and the numbers of the findings flagged
 * as tolerated or false positive. A flagged finding counts only as flagged.
 */
@AnalysisStep(hints = EAnalysisStepParameter.MERGE_INPUT_DELTAS)
public class FindingsMetricsUpdater extends AnalysisStepBase {

	/** The findings counts, by finding color. */
	private static final List<FindingsCountMetric> COUNT_METRICS = List.of(MetricNames.FINDINGS_COUNT,
			MetricNames.FINDINGS_COUNT_RED, MetricNames.FINDINGS_COUNT_YELLOW);

	/** The findings counts by category, by finding color. */
	private static final List<FindingsCountForAllCategoriesMetric> CATEGORY_METRICS = List.of(
			MetricNames.FINDINGS_COUNT_BY_CATEGORY, MetricNames.FINDINGS_COUNT_BY_CATEGORY_RED,
			MetricNames.FINDINGS_COUNT_BY_CATEGORY_YELLOW);

	/** The counts of flagged findings. */
	private static final List<BlacklistCountMetric> FLAGGED_METRICS = List.of(
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT, MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_RED,
			MetricNames.FALSE_POSITIVE_BLACKLIST_COUNT_YELLOW, MetricNames.TOLERATED_BLACKLIST_COUNT,
			MetricNames.TOLERATED_BLACKLIST_COUNT_RED, MetricNames.TOLERATED_BLACKLIST_COUNT_YELLOW,
			MetricNames.COMPLETE_BLACKLIST_COUNT, MetricNames.COMPLETE_BLACKLIST_COUNT_RED,
			MetricNames.COMPLETE_BLACKLIST_COUNT_YELLOW);

	/** The delta of the source files, whose findings metrics are written even if they have no findings. */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** The delta of the tracked findings. */
	@DeltaSource(TrackedFindingsIndex.class)
	private KeyDelta trackedFindingsDelta;

	/** The tracked findings per file. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TrackedFindingsIndex trackedFindingsIndex;

	/** The flags of the findings, by finding ID. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private FindingBlacklistIndex findingBlacklistIndex;

	/** The metrics written. */
	@IndexAccess(indexName = "metrics", value = EIndexAccessMode.READ_WRITE)
	private MetricsIndex metricsIndex;

	/** {@inheritDoc} */
	@Override
	public void execute() throws StorageException {
		List<String> partitions = new ArrayList<>();
		COUNT_METRICS.forEach(metric -> partitions.add(metric.getId()));
		CATEGORY_METRICS.forEach(metric -> partitions.add(metric.getId()));
		FLAGGED_METRICS.forEach(metric -> partitions.add(metric.getId()));

		List<String> deletedPaths = contentDelta.getDeletedKeysAsStrings();
		metricsIndex.removeEntries(deletedPaths, partitions);
		Set<String> paths = new TreeSet<>(contentDelta.getAddedOrChangedKeysAsStrings());
		paths.addAll(trackedFindingsDelta.getAllKeysAsStrings());
		deletedPaths.forEach(paths::remove);
		if (paths.isEmpty()) {
			return;
		}

		List<PairList<String, Serializable>> values = new ArrayList<>();
		partitions.forEach(partition -> values.add(new PairList<>()));
		for (String path : paths) {
			List<Serializable> pathValues = computeValues(trackedFindingsIndex.getValue(path));
			for (int i = 0; i < partitions.size(); i++) {
				values.get(i).add(path, pathValues.get(i));
			}
		}
		metricsIndex.setMetricValues(values, partitions);
	}

	/** Returns the values of the file with the given tracked findings, in the order of the partitions. */
	private List<Serializable> computeValues(List<TrackedFinding> findings) throws StorageException {
		double[] counts = new double[COUNT_METRICS.size()];
		List<CounterSet<String>> countsByCategory = new ArrayList<>();
		CATEGORY_METRICS.forEach(metric -> countsByCategory.add(new CounterSet<>()));
		double[] flaggedCounts = new double[FLAGGED_METRICS.size()];
		for (TrackedFinding finding : findings == null ? List.<TrackedFinding> of() : findings) {
			if (!finding.isAlive()) {
				continue;
			}
			FindingBlacklistInfo flag = findingBlacklistIndex.getValue(finding.getId());
			if (flag != null) {
				for (int i = 0; i < FLAGGED_METRICS.size(); i++) {
					BlacklistCountMetric metric = FLAGGED_METRICS.get(i);
					if (metric.isForType(flag.getType()) && isOfColor(finding, metric)) {
						flaggedCounts[i]++;
					}
				}
				continue;
			}
			for (int i = 0; i < COUNT_METRICS.size(); i++) {
				if (isOfColor(finding, COUNT_METRICS.get(i))) {
					counts[i]++;
				}
				if (isOfColor(finding, CATEGORY_METRICS.get(i))) {
					countsByCategory.get(i).inc(finding.getCategoryName());
				}
			}
		}

		List<Serializable> values = new ArrayList<>();
		for (double count : counts) {
			values.add(count);
		}
		values.addAll(countsByCategory);
		for (double count : flaggedCounts) {
			values.add(count);
		}
		return values;
	}

	/** Returns whether the metric counts findings of the finding's color (or of all colors). */
	private static boolean isOfColor(TrackedFinding finding, FindingsMetricBase metric) {
		return metric.getColor() == ETrafficLightColor.UNKNOWN || metric.getColor() == finding.getAssessment();
	}
}
