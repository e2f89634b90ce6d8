package com.melnevo.service.testimpact.prioritization;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.testimpact.MethodId;

/**
 * A cluster of tests that are run together, in their order. It is prioritized like one test: it covers what its
 * tests cover, lasts as long as they do together and has the reasons of all of them.
 */
public class PrioritizableTestCluster extends PrioritizableTestBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The id of the cluster. */
	@JsonProperty("clusterId")
	private final String clusterId;

	/** The ordered tests of the cluster. */
	@JsonProperty("tests")
	private final ArrayList<PrioritizableTest> tests;

	/** Constructor. */
	private PrioritizableTestCluster(String clusterId, List<PrioritizableTest> tests) {
		this.clusterId = clusterId;
		this.tests = new ArrayList<>(tests);
	}

	/** Creates a cluster of the given, ordered tests. */
	public static PrioritizableTestCluster create(String clusterId, List<PrioritizableTest> tests) {
		return new PrioritizableTestCluster(clusterId, tests);
	}

	/** @see #tests */
	public List<PrioritizableTest> getTests() {
		return tests;
	}

	@Override
	@JsonIgnore
	public Set<ETestSelectionReason> getSelectionReasons() {
		Set<ETestSelectionReason> reasons = EnumSet.noneOf(ETestSelectionReason.class);
		tests.forEach(test -> reasons.addAll(test.getSelectionReasons()));
		return reasons;
	}

	/** Returns the summed duration of the tests; a test of unknown duration counts with the given default. */
	@Override
	public long getDurationInMs(long defaultDuration) {
		long duration = 0;
		for (PrioritizableTest test : tests) {
			duration += test.getDurationInMs(defaultDuration);
		}
		return duration;
	}

	@Override
	@JsonIgnore
	public Set<MethodId> getCoveredMethods() {
		Set<MethodId> coveredMethods = new HashSet<>();
		tests.forEach(test -> coveredMethods.addAll(test.getCoveredMethods()));
		return coveredMethods;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof PrioritizableTestCluster that && Objects.equals(clusterId, that.clusterId);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hashCode(clusterId);
	}
}
