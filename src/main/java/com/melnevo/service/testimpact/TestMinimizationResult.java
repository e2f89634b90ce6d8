package com.melnevo.service.testimpact;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Result structure returned by the {@link TestMinimizationService}.
 */
@ExportToTypeScript
public class TestMinimizationResult {

	/**
	 * These names are shared by the field annotations and the JsonCreator parameters, so
	 * serialization and deserialization use the same JSON keys. Note that the JSON key "coverage"
	 * differs from the field name.
	 */
	private static final String TEST_CLUSTER = "testCluster";
	private static final String COVERAGE = "coverage";

	/** The percentage of the methods to test that remain covered by the selected tests. */
	@JsonProperty(COVERAGE)
	private double retainedTestCoverage;

	/** List of test clusters. */
	@JsonProperty(TEST_CLUSTER)
	private List<PrioritizableTestCluster> testCluster;

	/** Constructor */
	@JsonCreator
	public TestMinimizationResult(@JsonProperty(TEST_CLUSTER) List<PrioritizableTestCluster> testCluster,
			@JsonProperty(COVERAGE) double retainedTestCoverage) {
		this.testCluster = testCluster;
		// This is a percentage from 0 to 100, not a fraction, as computed in
		// TestMinimizationService.
		this.retainedTestCoverage = retainedTestCoverage;
	}

	/**
	 * Returns the percentage of covered methods compared to the total number of methods
	 * to test.
	 */
	public double getRetainedTestCoverage() {
		return retainedTestCoverage;
	}

	/** Returns the list of test clusters. */
	public List<PrioritizableTestCluster> getTestCluster() {
		return testCluster;
	}
}
