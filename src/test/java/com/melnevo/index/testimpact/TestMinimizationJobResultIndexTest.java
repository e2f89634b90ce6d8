/*
 * Stores three clusters under two job names at given positions, then reads one job's clusters back
 * through a storage iterator. It checks that they come in position order, that a stored test and
 * its duration survive storage, and that clearing one job leaves the other job's results in place.
 */
package com.melnevo.index.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageIterator;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.uniformpath.UniformPathCompatibilityUtil;

import com.melnevo.service.testimpact.prioritization.ETestSelectionReason;
import com.melnevo.service.testimpact.prioritization.PrioritizableTest;
import com.melnevo.service.testimpact.prioritization.PrioritizableTestCluster;

/** Tests storing the clusters of a minimization job and reading them back in their order. */
class TestMinimizationJobResultIndexTest {

	@Test
	void storesClustersOfAJobInTheirOrder() throws Exception {
		TestMinimizationJobResultIndex index = new TestMinimizationJobResultIndex(new InMemoryStore());
		PrioritizableTest test = new PrioritizableTest(UniformPathCompatibilityUtil.convert("-test-execution-/a/t1"),
				ETestSelectionReason.COVERS_CHANGES, "unit");
		test.setDurationInMs(1234);
		// Position 1 is stored before position 0, so the read order must come from the positions,
		// not from insertion order.
		index.putToResultAt("job", 1, PrioritizableTestCluster.create("b", List.of()));
		index.putToResultAt("job", 0, PrioritizableTestCluster.create("a", List.of(test)));
		index.putToResultAt("other", 0, PrioritizableTestCluster.create("c", List.of()));

		List<PrioritizableTestCluster> clusters = new ArrayList<>();
		StorageIterator<PrioritizableTestCluster> iterator = index.queryResults("job");
		while (iterator.hasNext()) {
			clusters.add(iterator.next());
		}

		// The expected clusters carry no tests; the stored test of cluster "a" is checked on its
		// own below.
		assertEquals(List.of(PrioritizableTestCluster.create("a", List.of()), PrioritizableTestCluster.create("b",
				List.of())), clusters);
		PrioritizableTest stored = clusters.get(0).getTests().get(0);
		assertEquals(test, stored);
		assertEquals(1234, stored.getDurationInMs(0));

		// Clearing "job" must not touch "other", whose cluster is still found afterwards.
		index.clearResult("job");
		assertFalse(index.queryResults("job").hasNext());
		assertEquals(true, index.queryResults("other").hasNext());
	}
}
