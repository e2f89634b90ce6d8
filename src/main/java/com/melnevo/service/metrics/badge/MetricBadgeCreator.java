package com.melnevo.service.metrics.badge;

import com.melnevo.index.metrics.assessment.MetricAssessment;
import com.melnevo.service.badge.velocity.BadgeCreator;
import com.melnevo.service.badge.velocity.BadgeData;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Creates svg badges from MetricAssessments. */
public class MetricBadgeCreator {

	/**
	 * Creates a String representing the SVG file of a velocity generated badge for
	 * the specified MetricAssessment. There are two cases which result in different
	 * badges:
	 * 
	 * 1. A MetricAssessment of type EMetricValueType.ASSESSMENT: Creates a badge
	 * displaying an Assessment associated with the MetricAssessment. The badge part
	 * with the metric name on the left remains as normal, but the badge part with
	 * the metric value changes to represent the percentage of files with the
	 * corresponding assessment. There is a color printed for every ETrafficLightColor
	 * with a frequency that is greater than 0.
	 * 
	 * 2. Any other type of MetricAssessment: A badge with a metric value and the
	 * color as the corresponding assessment color is shown.
	 */
	public static String createBadge(MetricAssessment metricAssessment) {

		BadgeData badgeData = new BadgeData();
		badgeData.appendTitle(metricAssessment.getMetricName(), metricAssessment.getDescription());

		// ASSESSMENT values get one segment per traffic-light color that occurs. All other types
		// get exactly one value segment.
		if (metricAssessment.getType().equals(EMetricValueType.ASSESSMENT)) {
			addMultipleMetricValues(metricAssessment, badgeData);
		} else {
			addSingleMetricValue(metricAssessment, badgeData);
		}

		return BadgeCreator.createBadge(badgeData);
	}

	private static void addSingleMetricValue(MetricAssessment metricAssessment, BadgeData badgeData) {

		String metricStringValue;
		switch (metricAssessment.getType()) {
		case NUMERIC:
			// We want to format ratio-metrics as percentages and non-ratio-metrics as the
			// corresponding numeric metric value.
			if (metricAssessment.getProperties().contains(EMetricProperty.RATIO_METRIC)) {
				// For ratio metrics the value must be a Double, or the cast throws
				// ClassCastException. For example, 0.25 is shown as a percentage rather than as
				// the raw fraction.
				metricStringValue = StringUtils.formatAsPercentage(((Double) metricAssessment.getValue()).doubleValue());
			} else {
				metricStringValue = metricAssessment.getFormattedTextValue();
			}
			break;
		// Timestamp values must be a Long for the cast to succeed.
		case TIMESTAMP:
			// Formatted as the UI date representing the date of the timestamp.
			metricStringValue = DateTimeUtils.getUiFormattedDateString((Long) metricAssessment.getValue());
			break;
		default:
			// In all other cases we just want to format the metricValue according to the
			// metricValueType.
			metricStringValue = metricAssessment.getFormattedTextValue();
		}

		// The single segment is colored by the metric's rating, not by the value type.
		badgeData.appendSegment(metricStringValue, metricAssessment.getRating().getHexValue());
	}

	private static void addMultipleMetricValues(MetricAssessment metricAssessment, BadgeData badgeData) {

		// For the ASSESSMENT type the value must be an Assessment, or the cast throws
		// ClassCastException.
		Assessment assessment = (Assessment) metricAssessment.getValue();

		// In this case we have a bit of a special badge which displays multiple color
		// segments, each corresponding to an ETrafficLightColor together with its
		// relative frequency.
		if (assessment.getMostFrequentColor().equals(ETrafficLightColor.UNKNOWN)) {
			// In case of no successful assessment for any file we add a special label
			// having the color 'unknown'
			badgeData.appendSegment("n/a", ETrafficLightColor.UNKNOWN.getHexValue());
		} else {
			// Segments follow the enum's declaration order, not frequency, and colors with
			// frequency 0 produce no segment.
			for (int i = 0; i < ETrafficLightColor.values().length; i++) {
				ETrafficLightColor color = ETrafficLightColor.values()[i];

				if (assessment.getColorFrequency(color) > 0) {
					// The cast to double avoids integer division. For example, 3 red out of 12
					// gives 0.25, where int division would give 0.
					double relativeValue = (double) assessment.getColorFrequency(color) / assessment.getSize();
					String displayText = StringUtils.formatAsPercentage(relativeValue);
					badgeData.appendSegment(displayText, color.getHexValue());
				}
			}
		}
	}
}
