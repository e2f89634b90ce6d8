/*
 * Builds an index of three coverage units (partition plus test path, each mapped to the methods it
 * covers) and checks lookups in both directions. From methods, it looks up the tests that cover
 * them, grouped by partition and optionally limited to some partitions. From test paths or units,
 * it looks up the methods they cover. Each test builds its own index through createIndex, so the
 * tests share no state.
 */
package com.melnevo.index.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;

/** Tests the lookups of testwise coverage in both directions, as the test impact services run them. */
class CoverageUnitToMethodsMapIndexTest {

	/**
	 * M1 and M2 differ only in the second argument, so the index must keep methods of one file
	 * apart.
	 */
	private static final MethodId M1 = new MethodId("src/A.java", 0);
	private static final MethodId M2 = new MethodId("src/A.java", 1);
	private static final MethodId M3 = new MethodId("src/B.java", 0);

	private static CoverageUnitToMethodsMapIndex createIndex() throws Exception {
		CoverageUnitToMethodsMapIndex index = new CoverageUnitToMethodsMapIndex(new InMemoryStore());
		PairList<PartitionAndPath, MethodSet> values = new PairList<>();
		values.add(new PartitionAndPath("unit", "-test-execution-/t1"), new MethodSet(Set.of(M1, M2)));
		values.add(new PartitionAndPath("unit", "-test-execution-/t2"), new MethodSet(Set.of(M2)));
		// The system unit reuses the path t1 of the unit partition, so lookups must key on
		// partition and path together. M3 is covered only here.
		values.add(new PartitionAndPath("system", "-test-execution-/t1"), new MethodSet(Set.of(M3)));
		index.setValues(values);
		return index;
	}

	@Test
	void findsTheTestsCoveringMethodsOnlyInTheRequestedPartitions() throws Exception {
		CoverageUnitToMethodsMapIndex index = createIndex();

		Map<MethodId, PartitionedTestSet> all = index.getTestsCoveringMethods(List.of(M2, M3));
		assertEquals(Map.of("unit", Set.of("-test-execution-/t1", "-test-execution-/t2")),
				all.get(M2).getTestsByPartition());
		assertEquals(Map.of("system", Set.of("-test-execution-/t1")), all.get(M3).getTestsByPartition());

		// Limiting to "unit" leaves M3 out of the map instead of mapping it to an empty set.
		Map<MethodId, PartitionedTestSet> unitOnly = index.getTestsCoveringMethods(List.of(M2, M3), Set.of("unit"));
		assertFalse(unitOnly.containsKey(M3));
		// a method nobody covers yields an empty set, not null
		assertTrue(index.getTestsCoveringMethod(new MethodId("src/C.java", 0)).getTestsByPartition().isEmpty());
	}

	@Test
	void resolvesCoveredUnitsAndKeepsPositionsForUnitsWithoutCoverage() throws Exception {
		CoverageUnitToMethodsMapIndex index = createIndex();

		// Only t2 is asked for, and it exists only in "unit", so one unit comes back. The unknown
		// path yields no entry.
		List<PartitionAndPath> resolved = index.resolveTestsWithCoverage(
				List.of("-test-execution-/t2", "-test-execution-/unknown"), List.of("unit", "system"));
		assertEquals(List.of(new PartitionAndPath("unit", "-test-execution-/t2")), resolved);

		List<Set<MethodId>> covered = index.getMethodsCoveredBy(List.of(new PartitionAndPath("unit", "-test-execution-/t1"),
				new PartitionAndPath("unit", "-test-execution-/unknown")));
		// The unknown unit gets an empty set at its own position, so the result lines up with the
		// request index by index.
		assertEquals(List.of(Set.of(M1, M2), Set.of()), covered);
		assertEquals(Set.of(M1, M2, M3), index.getAllMethodIds());
		// The partition filter counts only t1 and t2 of "unit", giving 2, not the system t1.
		assertEquals(2, index.getAllTests(Set.of("unit")).size());
	}
}
