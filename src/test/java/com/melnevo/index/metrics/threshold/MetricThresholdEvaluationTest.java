/*
 * Tests threshold evaluation for a configuration "Derived" that is based on "Base". Both are read
 * from JSON and then linked. One test evaluates the LOC threshold of group Size through
 * MetricThresholdConfigurationInterval and rates and trends values with a metric computation. The
 * other test picks among the LOC thresholds by sub path using MetricThresholdSelectionUtils.
 */
package com.melnevo.index.metrics.threshold;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.EnumSet;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.configuration.instance.EvaluatedMetricThreshold;
import org.solmerio.engine.index.configuration.instance.MetricThresholdConfiguration;
import org.solmerio.engine.index.configuration.instance.MetricThresholdIdentifier;
import org.solmerio.engine.index.resource.metrics.values.MetricValueBase;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevo.index.metrics.assessment.ETrend;
import com.melnevo.index.metrics.assessment.computation.IMetricComputation;
import com.melnevo.index.metrics.assessment.computation.MetricComputationBase;

/** Tests evaluating the thresholds of a configuration that is based on another one. */
class MetricThresholdEvaluationTest {

	/**
	 * Summed numeric metric with no properties; the computation below is created from a raw value
	 * of this entry.
	 */
	private static final MetricDirectorySchemaEntry LOC = new MetricDirectorySchemaEntry("LOC", "Lines of code",
			MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.NUMERIC,
			EnumSet.noneOf(EMetricProperty.class));

	/** The derived configuration's threshold overrides the base one; values are rated and trended by it. */
	@Test
	void evaluatesOverriddenThreshold() throws Exception {
		MetricThresholdConfigurationInterval interval = new MetricThresholdConfigurationInterval(loadConfiguration());
		// A fixed date, so the evaluation date can be compared exactly.
		Date date = new Date(1000);

		// Yellow is 50 from Derived rather than 500 from Base, which shows the override.
		EvaluatedMetricThreshold threshold = interval.evaluateThresholdWithDefaultLogic("LOC", "Size", date).get();
		assertEquals(50.0, threshold.getThresholdYellow());
		assertEquals(date, threshold.getEvaluationDate());
		// Neither configuration has a group "Other", so nothing is found.
		assertTrue(interval.evaluateThresholdWithDefaultLogic("LOC", "Other", date).isEmpty());

		IMetricComputation<?> computation = MetricComputationBase
				.createInstance(MetricValueBase.createWithRawValue(LOC, 70.0));
		// With yellow 50 and red 200, the value 40 lies below yellow.
		assertEquals(ETrafficLightColor.GREEN, computation.computeMetricRating(threshold, 40.0));
		// The value 70 lies between yellow 50 and red 200.
		assertEquals(ETrafficLightColor.YELLOW, computation.computeMetricRating(threshold, 70.0));
		// The value 300 lies above red 200.
		assertEquals(ETrafficLightColor.RED, computation.computeMetricRating(threshold, 300.0));
		// Going from 40 to 70 is an increase, which is rated a negative trend here.
		assertEquals(ETrend.NEGATIVE, computation.computeTrend(threshold, 70.0, 40.0));
		// Without a previous value there is no trend.
		assertEquals(ETrend.NA, computation.computeTrend(threshold, 70.0, null));
		// The delta is 70 − 40 = 30, shown with its sign.
		assertEquals("+30", computation.computeTrendDeltaText(70.0, 40.0));
	}

	/** Of the thresholds of a metric, the one whose sub path holds the path most closely is picked. */
	@Test
	void selectsThresholdOfClosestSubPath() throws Exception {
		MetricThresholdConfiguration configuration = loadConfiguration();

		// The file lies under src/gen, so the sub-path threshold wins.
		MetricThresholdIdentifier inSubPath = MetricThresholdSelectionUtils
				.findBestMatchingThresholdInConfiguration(configuration, "LOC", "src/gen/A.java").get();
		assertEquals("Generated LOC", inSubPath.getThresholdDisplayName());
		// The path starts with the text "src/gen" but is not inside that folder, so the plain LOC
		// threshold is chosen.
		MetricThresholdIdentifier elsewhere = MetricThresholdSelectionUtils
				.findBestMatchingThresholdInConfiguration(configuration, "LOC", "src/general/A.java").get();
		assertEquals("LOC", elsewhere.getThresholdDisplayName());
		// No threshold is configured for Clones.
		assertTrue(MetricThresholdSelectionUtils
				.findBestMatchingThresholdInConfiguration(configuration, "Clones", "src").isEmpty());
	}

	/** Returns a configuration that overrides the LOC threshold of its base and adds one for "src/gen". */
	private static MetricThresholdConfiguration loadConfiguration() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		MetricThresholdConfiguration base = mapper.readValue("""
				{"name": "Base", "metricThresholdGroups": [{"name": "Size", "metricThresholds": [
					{"name": "LOC", "thresholdYellow": 500, "thresholdRed": 1000}]}]}""",
				MetricThresholdConfiguration.class);
		// There are two LOC entries: an override, and one named "Generated LOC" limited to src/gen
		// that sets only red.
		MetricThresholdConfiguration derived = mapper.readValue("""
				{"name": "Derived", "baseConfigurationName": "Base", "metricThresholdGroups": [{"name": "Size",
					"metricThresholds": [{"name": "LOC", "thresholdYellow": 50, "thresholdRed": 200},
					{"name": "LOC", "customName": "Generated LOC", "subPath": "src/gen", "thresholdRed": 5000}]}]}""",
				MetricThresholdConfiguration.class);
		// The JSON holds only the base's name, so the base object is attached here.
		derived.setBaseConfiguration(base);
		return derived;
	}
}
