/*
 * Checks how PrioritizableTestCluster merges the covered methods, selection reasons and durations
 * of its tests. It also checks how the cluster keeps its covered changed methods apart from a
 * current working set that can be shrunk and reset. A last test shows that tests compare by path
 * regardless of their selection reason, while the selection reason filter still looks at the
 * reason.
 */
package com.melnevo.service.testimpact.prioritization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.index.testimpact.MethodId;

/** Tests the bookkeeping of additionally covered methods that the coverage based strategies rest on. */
class PrioritizableTestClusterTest {

	/**
	 * M1 and M2 differ only by index within one file; M3 is in another file and is never among the
	 * changed methods here.
	 */
	private static final MethodId M1 = new MethodId("src/A.java", 0);
	private static final MethodId M2 = new MethodId("src/A.java", 1);
	private static final MethodId M3 = new MethodId("src/B.java", 0);

	/**
	 * Builds a test in partition "unit" with its path converted to a uniform path and the given
	 * covered methods.
	 */
	private static PrioritizableTest createTest(String path, ETestSelectionReason reason, Set<MethodId> covered) {
		PrioritizableTest test = new PrioritizableTest(UniformPathCompatibilityUtil.convert(path), reason, "unit");
		test.setCoveredMethods(covered);
		return test;
	}

	@Test
	void clusterCombinesItsTestsAndTracksAdditionalCoverage() {
		PrioritizableTest first = createTest("-test-execution-/t1", ETestSelectionReason.COVERS_CHANGES, Set.of(M1, M3));
		PrioritizableTest second = createTest("-test-execution-/t2", ETestSelectionReason.PREVIOUSLY_FAILED, Set.of(M2));
		second.setDurationInMs(300);
		PrioritizableTestCluster cluster = PrioritizableTestCluster.create("c", List.of(first, second));

		// The cluster covers the union of its tests' methods, {M1, M3} and {M2}.
		assertEquals(Set.of(M1, M2, M3), cluster.getCoveredMethods());
		assertEquals(Set.of(ETestSelectionReason.COVERS_CHANGES, ETestSelectionReason.PREVIOUSLY_FAILED),
				cluster.getSelectionReasons());
		// the first test has no known duration and counts with the default
		assertEquals(1300, cluster.getDurationInMs(1000));

		// only changed methods count as additional coverage
		cluster.initAdditionallyCoveredMethods(Set.of(M1, M2));
		// This is the intersection of {M1, M2, M3} with the changed set {M1, M2}, so M3 drops out.
		assertEquals(Set.of(M1, M2), cluster.getCoveredChangedMethods());
		assertEquals(2, cluster.getNumberOfCurrentAdditionallyCoveredMethods());

		// Removing M1 from the current set leaves only M2.
		cluster.removeFromCurrentAdditionallyCoveredMethods(List.of(M1));
		assertEquals(1, cluster.getNumberOfCurrentAdditionallyCoveredMethods());
		// The reset restores the count fixed by the init call, so that set is kept apart from the
		// current one.
		cluster.resetCurrentAdditionallyCoveredMethods();
		assertEquals(2, cluster.getNumberOfCurrentAdditionallyCoveredMethods());
	}

	@Test
	void testsAreEqualRegardlessOfTheirSelectionReason() {
		PrioritizableTest impacted = createTest("-test-execution-/t1", ETestSelectionReason.COVERS_CHANGES, Set.of());
		PrioritizableTest other = createTest("-test-execution-/t1", ETestSelectionReason.COVERS_OTHER, Set.of());

		// Both have the same path and differ only by their reason.
		assertEquals(impacted, other);
		assertEquals(impacted.hashCode(), other.hashCode());
		// The filter matches because the test's own reason COVERS_CHANGES is among the listed
		// ones.
		assertEquals(true, ETestSelectionReason.containsAnyFilter(ETestSelectionReason.COVERS_CHANGES,
				ETestSelectionReason.COVERS_DELETED).test(impacted));
		// This test is equal to the impacted one, but it carries COVERS_OTHER and is not matched.
		assertEquals(false, ETestSelectionReason.containsAnyFilter(ETestSelectionReason.COVERS_CHANGES).test(other));
	}
}
