package com.melnevo.service.metrics.export;

import com.melnevo.index.metrics.assessment.GroupAssessment;
import com.melnevo.index.metrics.assessment.MetricAssessment;

import java.io.IOException;
import java.util.List;

import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.supercsv.io.CsvListWriter;

/** Writes metric assessments as CSV: one row per metric, with its group, value, rating, trend and thresholds. */
public class MetricAssessmentCsvConverter {

	/** The assessments to write. */
	private final List<GroupAssessment> groupAssessments;

	/** Constructor. */
	public MetricAssessmentCsvConverter(List<GroupAssessment> groupAssessments) {
		this.groupAssessments = groupAssessments;
	}

	/** Writes the header and a row per metric assessment. */
	public void createCsvData(CsvListWriter csvListWriter) throws IOException {
		csvListWriter.writeHeader("Group", "Metric", "Value", "Rating", "Trend", "Delta", "Yellow Threshold",
				"Red Threshold");
		for (GroupAssessment group : groupAssessments) {
			for (MetricAssessment metric : group.getMetrics()) {
				EvaluatedMetricThreshold threshold = metric.getThreshold();
				csvListWriter.write(group.getName(), metric.getMetricName(), metric.getFormattedTextValue(),
						metric.getRating(), metric.getTrend(), metric.getTrendDeltaText(),
						thresholdText(threshold == null ? null : threshold.getThresholdYellow()),
						thresholdText(threshold == null ? null : threshold.getThresholdRed()));
			}
		}
	}

	/** Returns the threshold value as text, empty if it isn't set. */
	private static String thresholdText(Double value) {
		if (value == null) {
			return "";
		}
		return String.valueOf(value);
	}
}
