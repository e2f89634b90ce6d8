package org.solmerio.engine.index.configuration.analyses;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/**
 * The number of findings per 1,000 lines of code for a single quality indicator, for example
 * 'Architecture'.
 */
public class FindingsDensityForSingleCategoryMetric extends FindingsDensityMetric {

	/** Constructor. */
	public FindingsDensityForSingleCategoryMetric(FindingsCountMetric baseMetric, String categoryName,
			ETrafficLightColor color) {
		super(generateIdFromName(FindingsDensityMetric.BASE_NAME, MetricNames.getColorString(color), categoryName),
				categoryName,
				String.format(BASE_DESCRIPTION + " in the quality indicator %s", MetricNames.getColorString(color, " ", ""),
						categoryName),
				"The number of" + MetricNames.getColorString(color, " ", "") + " findings in the quality indicator "
						+ categoryName + " per line of code",
				baseMetric, color);
	}
}
