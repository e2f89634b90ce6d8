package com.melnevo.index.metrics.threshold;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationUtils;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfigurationException;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/** The course of a threshold's yellow and red values over a time span, e.g. to draw them beside a metric's trend. */
@ExportToTypeScript
public class EvaluatedMetricThresholdPath implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The threshold as evaluated at the time travel date. */
	@JsonProperty("threshold")
	private final EvaluatedMetricThreshold threshold;

	/** The threshold's values at the points of the time span, in time order. */
	@JsonProperty("points")
	private final List<ThresholdPoint> points;

	/** Constructor. */
	@JsonCreator
	public EvaluatedMetricThresholdPath(@JsonProperty("threshold") EvaluatedMetricThreshold threshold,
			@JsonProperty("points") List<ThresholdPoint> points) {
		this.threshold = threshold;
		this.points = points;
	}

	/**
	 * Evaluates the threshold with the display name in the group of the configuration at the start and the end of
	 * the time span and at the time travel date. Fails if the configuration has no such threshold.
	 */
	public static EvaluatedMetricThresholdPath createWithinRange(String thresholdConfigurationName,
			String groupName, String thresholdDisplayName, Date timeTravelDate, Date startDate, Date endDate,
			IStorageInfo storageInfo) throws MetricThresholdConfigurationException, StorageException {
		MetricThresholdConfigurationInterval interval = ProjectThresholdConfigurationUtils
				.getConfigurationInterval(thresholdConfigurationName, timeTravelDate, storageInfo);
		if (interval == null) {
			throw new MetricThresholdConfigurationException(
					"Metric threshold configuration " + thresholdConfigurationName + " does not exist.");
		}
		EvaluatedMetricThreshold current = evaluate(interval, groupName, thresholdDisplayName, timeTravelDate);
		List<ThresholdPoint> points = new ArrayList<>();
		points.add(new ThresholdPoint(evaluate(interval, groupName, thresholdDisplayName, startDate)));
		if (!endDate.equals(startDate)) {
			points.add(new ThresholdPoint(evaluate(interval, groupName, thresholdDisplayName, endDate)));
		}
		return new EvaluatedMetricThresholdPath(current, points);
	}

	/** Evaluates the threshold at the date, failing if there is none. */
	private static EvaluatedMetricThreshold evaluate(MetricThresholdConfigurationInterval interval, String groupName,
			String thresholdDisplayName, Date date) throws MetricThresholdConfigurationException {
		Optional<EvaluatedMetricThreshold> threshold = interval.evaluateThresholdWithDefaultLogic(thresholdDisplayName,
				groupName, date);
		if (threshold.isEmpty()) {
			throw new MetricThresholdConfigurationException(
					"No threshold " + thresholdDisplayName + " in group " + groupName);
		}
		return threshold.get();
	}

	/** The yellow and red values of a threshold at a point in time (null where not set). */
	@ExportToTypeScript
	public static class ThresholdPoint implements Serializable {

		private static final long serialVersionUID = 1L;

		@JsonProperty("timestamp")
		private final long timestamp;

		@JsonProperty("thresholdYellow")
		private final Double thresholdYellow;

		@JsonProperty("thresholdRed")
		private final Double thresholdRed;

		/** Creates the point of the evaluated threshold. */
		private ThresholdPoint(EvaluatedMetricThreshold threshold) {
			this(threshold.getEvaluationDate().getTime(), threshold.getThresholdYellow(), threshold.getThresholdRed());
		}

		/** Constructor. */
		@JsonCreator
		public ThresholdPoint(@JsonProperty("timestamp") long timestamp,
				@JsonProperty("thresholdYellow") Double thresholdYellow,
				@JsonProperty("thresholdRed") Double thresholdRed) {
			this.timestamp = timestamp;
			this.thresholdYellow = thresholdYellow;
			this.thresholdRed = thresholdRed;
		}
	}
}
