package org.solmerio.engine.index.configuration.instance;

import java.util.function.BiFunction;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Enumeration for the special quality assessment of values, linked to each {@link MetricThresholdBase}.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
public enum EAssessmentSpecification {

	/** Default: Assessment depends on the specification of the metric. */
	DEFAULT,

	/** The lower the metric value, the more critical the metric */
	FORCE_LOW_IS_BAD,

	/** The higher the metric value, the more critical the metric */
	FORCE_HIGH_IS_BAD;

	/** Returns true if this assessment specification deems lower values worse. */
	public boolean isLowIsBad(MetricDirectorySchemaEntry entry) {
		// DEFAULT defers to the metric's schema entry, while the two FORCE values ignore it.
		switch(this) {
			case DEFAULT:
				return entry.hasProperty(EMetricProperty.LOW_IS_BAD);
			case FORCE_LOW_IS_BAD:
				return true;
			case FORCE_HIGH_IS_BAD:
				return false;
			default:
				// Reached only if a new constant is added without updating this switch.
				throw new IncompatibleClassChangeError();
		}
	}

	/**
	 * Returns a function that returns if the first parameter (threshold) is exceeded by
	 * the second parameter (metric value).
	 */
	public BiFunction<Double, Double, Boolean> createExceedsThresholdFunction(MetricDirectorySchemaEntry entry) {
		if (isLowIsBad(entry)) {
			// Comparisons are strict, so a value equal to the threshold never exceeds it. Example:
			// threshold 10 gives value 9 exceeding when low is bad, and value 10 not exceeding in
			// either direction.
			return (threshold, value) -> value < threshold;
		}
		return (threshold, value) -> threshold < value;
	}
}
