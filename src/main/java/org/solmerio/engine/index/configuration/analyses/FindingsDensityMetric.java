package org.solmerio.engine.index.configuration.analyses;

import java.util.Locale;

import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Metric for findings densities. */
public class FindingsDensityMetric extends FindingsDensityMetricBase {

	/** Normalization factor */
	public static final int NORMALIZATION_FACTOR = 1000;

	/** Normalization factor as string */
	private static final String NORMALIZATION_FACTOR_STRING = String.format(Locale.US, "%,d", NORMALIZATION_FACTOR);

	/** Base name for findings density metrics */
	public static final String BASE_NAME = "Findings Density";

	/** The description prefix for finding densities metrics */
	private static final String DESCRIPTION_PREFIX = "The number of%s findings";

	/** Base description for finding density metrics */
	protected static final String BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per " + NORMALIZATION_FACTOR_STRING
			+ " lines of code";

	/** Raw base description for finding density metrics */
	private static final String RAW_BASE_DESCRIPTION = DESCRIPTION_PREFIX + " per line of code";

	/** Denominator metric name */
	private static final String DENOMINATOR_METRIC_NAME = "loc";

	/** Constructor */
	public FindingsDensityMetric(FindingsCountMetric baseMetric, ETrafficLightColor color) {
		// The value is findings per 1,000 lines of code. For example, 12 findings in 4,000 loc
		// give a raw 0.003, normalized by 1,000 to 3. The formatted factor uses Locale.US, so the
		// description reads "1,000" under any default locale.
		super(baseMetric, color, BASE_NAME, BASE_DESCRIPTION, RAW_BASE_DESCRIPTION, DENOMINATOR_METRIC_NAME,
				NORMALIZATION_FACTOR);
	}

	/** Constructor for derived metric classes */
	protected FindingsDensityMetric(String id, String categoryName, String description,
			String rawDescription, FindingsCountMetric baseMetric,
			ETrafficLightColor color) {
		// Derived classes pass descriptions that are already complete; only the name, denominator
		// and factor are fixed here.
		super(id, categoryName, BASE_NAME, description, rawDescription, baseMetric, color, DENOMINATOR_METRIC_NAME,
				NORMALIZATION_FACTOR);
	}

}
