/*
 * Rates metrics for a path against a named threshold configuration at a fixed evaluation date,
 * producing traffic-light ratings, trends and trend deltas. computeAssessment resolves the
 * configuration interval and builds an evaluation context with current and baseline history
 * options. It then rates every threshold of every transitive threshold group and folds each
 * group's ratings into one group color. computeSingleAssessment follows the same path for a single
 * threshold identifier but sets no baseline option. Both return empty when the context reports no
 * metric directory entry at the current option. A metric missing from the schema, or one with no
 * value, gets a placeholder assessment with rating UNKNOWN instead of failing.
 */
package com.melnevo.service.metrics.assessment;

import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;
import com.melnevo.index.metrics.assessment.context.IMetricEvaluationContext;
import com.melnevo.index.metrics.assessment.context.MetricEvaluationContext;
import com.melnevo.index.metrics.threshold.MetricThresholdConfigurationInterval;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.configuration.instance.MetricThresholdGroup;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.resource.metrics.values.IMetricValue;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Helper class for computing assessments depending on threshold configurations.
 */
public class MetricAssessmentComputation {

	/** The {@link IStorageInfo} associated with this computation. */
	private final IStorageInfo storageInfo;

	/** The name of the threshold configuration to use for this computation. */
	private final String thresholdConfigurationName;

	/** The date for which the computation should be done. */
	private final Date evaluationDate;

	/**
	 * Used only to report metric values missing for ordinary paths.
	 */
	private final Logger logger;

	/**
	 * current user that is authorized to use this computation.
	 */
	private final User currentUser;

	/**
	 * The configuration name, date, storage and user are fixed here and reused by every
	 * computation run on this instance.
	 */
	public MetricAssessmentComputation(String thresholdConfigurationName, Date evaluationDate,
			IStorageInfo storageInfo, User currentUser) {
		this.thresholdConfigurationName = thresholdConfigurationName;
		this.evaluationDate = evaluationDate;
		this.storageInfo = storageInfo;
		this.logger = LogManager.getLogger();
		this.currentUser = currentUser;
	}

	/**
	 * Returns all metric assessments for a given path (a folder or a single
	 * item)
	 */
	public List<GroupAssessment> computeAssessment(String uniformPath, HistoryAccessOption historyAccessOption,
			HistoryAccessOption baselineHistoryOption) throws StorageException, MetricThresholdConfigurationException {

		// The interval is looked up again on each call, by the configuration name at the
		// evaluation date.
		MetricThresholdConfigurationInterval thresholdConfigurationInterval = ProjectThresholdConfigurationUtils
				.getConfigurationInterval(thresholdConfigurationName, evaluationDate, storageInfo);

		// A missing configuration interval fails this assertion rather than producing an empty
		// result.
		CCSMAssert.isNotNull(thresholdConfigurationInterval);

		IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(storageInfo, uniformPath, currentUser);
		evaluationContext.setCurrentHistoryAccessOption(historyAccessOption);
		evaluationContext.setBaselineHistoryAccessOption(baselineHistoryOption);

		// A path with no metric directory entry at the current option gets an empty list rather
		// than a list of placeholder assessments.
		if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
			return CollectionUtils.emptyList();
		}

		return createMetricGroupAssessmentResult(thresholdConfigurationInterval, evaluationContext);
	}

	/**
	 * Returns a single metric assessment
	 */
	public Optional<MetricAssessment> computeSingleAssessment(
			String uniformPath,
			MetricThresholdIdentifier thresholdIdentifier,
			HistoryAccessOption historyAccessOption) throws StorageException, BadRequestException,
			MetricThresholdConfigurationException {
		MetricThresholdConfigurationInterval thresholdConfigurationInterval = ProjectThresholdConfigurationUtils
				.getConfigurationInterval(thresholdConfigurationName, evaluationDate, storageInfo);

		CCSMAssert.isNotNull(thresholdConfigurationInterval);

		IMetricEvaluationContext evaluationContext = new MetricEvaluationContext(storageInfo, uniformPath, currentUser);
		// Unlike computeAssessment, no baseline history option is set here, so any baseline lookup
		// depends on what the context does without one.
		evaluationContext.setCurrentHistoryAccessOption(historyAccessOption);

		if (!evaluationContext.doesMetricDirectoryEntryExistAtCurrentAccessOption()) {
			return Optional.empty();
		}
		return Optional.of(createMetricAssessmentResult(thresholdConfigurationInterval, evaluationContext,
				thresholdIdentifier));
	}

	/**
	 * Creates the list of metric group assessment results for the given
	 * threshold configuration and evaluation context.
	 */
	private List<GroupAssessment> createMetricGroupAssessmentResult(
			MetricThresholdConfigurationInterval thresholdConfigurationInterval,
			IMetricEvaluationContext evaluationContext) throws BadRequestException,
			MetricThresholdConfigurationException {
		List<GroupAssessment> result = new ArrayList<>();

		// The configuration valid at the evaluation date is taken from the interval, and its
		// transitive groups decide which groups appear and in what order in the result.
		List<MetricThresholdGroup> thresholdGroups = thresholdConfigurationInterval
				.getConfigurationAtDate(evaluationDate).computeTransitiveMetricThresholdGroups();

		for (MetricThresholdGroup thresholdGroup : thresholdGroups) {
			GroupAssessment metricGroupAssessment = createMetricGroupAssessment(thresholdConfigurationInterval,
					thresholdGroup, evaluationContext);
			result.add(metricGroupAssessment);
		}

		return result;
	}

	/**
	 * Creates a metric group assessment result for the given threshold
	 * configuration and evaluation context.
	 */
	private GroupAssessment createMetricGroupAssessment(
			MetricThresholdConfigurationInterval thresholdConfigurationInterval,
			MetricThresholdGroup thresholdGroup, IMetricEvaluationContext evaluationContext)
			throws BadRequestException, MetricThresholdConfigurationException {
		List<MetricAssessment> thresholdAssessments = new ArrayList<>();
		for (MetricThreshold metricThreshold : thresholdGroup.getMetricThresholdList()) {

			MetricAssessment thresholdAssessment = createMetricAssessmentResult(thresholdConfigurationInterval,
					evaluationContext, metricThreshold, thresholdGroup);

			thresholdAssessments.add(thresholdAssessment);
		}
		// The group color is derived only from the ratings of its own thresholds, in the order
		// they were assessed.
		ETrafficLightColor groupRating = aggregateToGroupAssessment(thresholdAssessments);
		return new GroupAssessment(thresholdGroup.getName(), groupRating, thresholdAssessments);
	}

	/**
	 * Creates a metric assessment result for the given threshold configuration
	 * and evaluation context.
	 */
	private MetricAssessment createMetricAssessmentResult(
			MetricThresholdConfigurationInterval thresholdConfigurationInterval,
			IMetricEvaluationContext evaluationContext, MetricThreshold metricThreshold,
			MetricThresholdGroup metricThresholdGroup) throws BadRequestException,
			MetricThresholdConfigurationException {
		// Wraps the group and threshold into an identifier so group-based and single-threshold
		// requests share the same evaluation path.
		MetricThresholdIdentifier thresholdIdentifier = new MetricThresholdIdentifier(metricThresholdGroup,
				metricThreshold);
		return createMetricAssessmentResult(thresholdConfigurationInterval, evaluationContext, thresholdIdentifier);
	}

	/**
	 * Creates a metric assessment result for the given threshold configuration
	 * and evaluation context.
	 */
	private MetricAssessment createMetricAssessmentResult(
			MetricThresholdConfigurationInterval thresholdConfigurationInterval,
			IMetricEvaluationContext evaluationContext, MetricThresholdIdentifier metricThresholdIdentifier)
			throws BadRequestException, MetricThresholdConfigurationException {

		// The threshold is found by display name and group name at the evaluation date; if nothing
		// is found, the request fails with a 400 naming both.
		Optional<EvaluatedMetricThreshold> evaluatedMetricThreshold = thresholdConfigurationInterval
				.evaluateThresholdWithDefaultLogic(metricThresholdIdentifier.getThresholdDisplayName(),
						metricThresholdIdentifier.getGroupName(), evaluationDate);

		if (evaluatedMetricThreshold.isEmpty()) {
			throw new BadRequestException("Evaluation of threshold failed: "
					+ metricThresholdIdentifier.getThresholdDisplayName()
					+ " of group " + metricThresholdIdentifier.getGroupName());
		}

		// A storage failure while reading metric values is turned into a 400, so callers only deal
		// with the two declared exception types.
		try {
			return createMetricAssessment(evaluationContext, evaluatedMetricThreshold.get());
		} catch (StorageException e) {
			throw new BadRequestException("Assessment computation failed", e);
		}
	}

	/**
	 * Creates a metric assessment result for the given evaluation context and
	 * evaluated metric threshold.
	 */
	private MetricAssessment createMetricAssessment(IMetricEvaluationContext evaluationContext,
			EvaluatedMetricThreshold threshold) throws StorageException {
		String metricName = threshold.getMetricName();
		Optional<MetricDirectorySchemaEntry> metricDirectorySchemaEntry = evaluationContext
				.getMetricDirectorySchemaEntry(threshold);
		// A threshold whose metric has no schema entry yields a placeholder assessment instead of
		// an exception.
		if (metricDirectorySchemaEntry.isEmpty()) {
			return createAssessmentForUnavailableMetric(metricName, threshold, "Metric not available");
		}
		// The value is built from the schema entry plus an optional raw value; it may still be
		// absent, which is checked next.
		IMetricValue<?> currentValue = MetricValueBase.createWithOptional(
				metricDirectorySchemaEntry.get(),
				evaluationContext.getMetricValueAtCurrentHistoryAccessOption(threshold));
		if (!currentValue.isValuePresent()) {
			String currentPath = evaluationContext.getThresholdPath(threshold);
			String message = String.format("Metric '%s' not available for path: %s", metricName, currentPath);
			// For these two path values the placeholder is still returned, but no error is logged.
			if (!currentPath.equals("-architecture-files-")
					&& !currentPath.equals("-architectures-")) {
				logger.error(message);
			}
			return createAssessmentForUnavailableMetric(metricName, threshold, message);
		}

		// The baseline may be absent; its getOrNull then passes null into the trend and delta
		// computations.
		IMetricValue<?> baselineValue = MetricValueBase.createWithOptional(metricDirectorySchemaEntry.get(),
				evaluationContext.getMetricValueAtBaselineHistoryAccessOption(threshold));

		return createMetricAssessment(threshold, currentValue, baselineValue);
	}

	/**
	 * Creates a metric assessment result for the given evaluated metric
	 * threshold, current value and baseline value.
	 */
	private static MetricAssessment createMetricAssessment(EvaluatedMetricThreshold threshold,
			IMetricValue<?> currentValue, IMetricValue<?> baselineValue) {
		// Callers must only pass a present current value; unavailable metrics take the placeholder
		// path instead.
		CCSMAssert.isNotNull(threshold);
		CCSMAssert.isTrue(currentValue.isValuePresent(), "value is missing");
		// The computation logic is chosen from the current value, so trend, delta text and rating
		// all follow that value's kind.
		IMetricComputation<?> computationLogic = MetricComputationBase
				.createInstance(currentValue);

		ETrend trend = computationLogic.computeTrend(threshold,
				currentValue.getRawValue(), baselineValue.getOrNull());

		String trendDeltaText = computationLogic.computeTrendDeltaText(currentValue.getRawValue(),
				baselineValue.getOrNull());

		ETrafficLightColor metricRating = computationLogic.computeMetricRating(threshold,
				currentValue.getRawValue());

		// The unchecked cast lets the wildcard-typed value fit the constructor's parameter type.
		return new MetricAssessment((IMetricValue<Object>) currentValue, metricRating, trend,
				trendDeltaText, threshold);
	}

	/**
	 * Creates a metric assessment result for a metric that is not available.
	 */
	private static MetricAssessment createAssessmentForUnavailableMetric(
			String metricName, EvaluatedMetricThreshold metricThreshold, String assessmentDescription) {
		// Placeholder assessment: a numeric SUM metric with no properties, trend NA, rating
		// UNKNOWN and "-" as the delta text, carrying the given description and threshold.
		return new MetricAssessment(metricName, assessmentDescription, EMetricValueType.NUMERIC,
				MetricDirectorySchemaEntry.EAggregation.SUM, EnumSet.noneOf(EMetricProperty.class), null, "0",
				"0", ETrend.NA, ETrafficLightColor.UNKNOWN, "-",
				false, metricThreshold);
	}

	/**
	 * Aggregates the ratings of the metric thresholds into a single rating.
	 */
	private static ETrafficLightColor aggregateToGroupAssessment(List<MetricAssessment> metrics) {
		// The fold starts from UNKNOWN, so a group with no thresholds is rated UNKNOWN, and a
		// group with one threshold gets getDominantColor(UNKNOWN, that threshold's rating).
		return metrics.stream().map(MetricAssessment::getRating)
				.reduce(ETrafficLightColor.UNKNOWN, ETrafficLightColor::getDominantColor);
	}

}
