/*
 * Stores two executions of one parameterized test in different partitions and reads them back in
 * three ways: by partition, across all partitions, and through the index from the test's detail
 * path to its partitions. The "[1]" suffix separates the execution path from the detail path
 * "com/A::test" that both executions share.
 */
package org.solmerio.engine.index.shared.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.tests.PartitionAndTestExecutionResult;
import org.solmerio.engine.index.tests.TestDetailPathToExecutionPathIndex;
import org.solmerio.engine.index.tests.TestExecutionIndex;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Tests storing test executions by partition and reading them back as the test services do. */
class TestExecutionStorageTest {

	@Test
	void storesExecutionsAndReadsThemBackByPartitionAndDetailPath() throws Exception {
		UniformPath path = TestUniformPathUtils.convertToTestUniformPath("com/A::test[1]");
		CommitDescriptor first = new CommitDescriptor("main", 1000);
		CommitDescriptor merge = new CommitDescriptor("main", 2000);
		// The unit run passes at the first commit with no predecessors. The ui run fails at the
		// later commit and lists the first commit as its predecessor, so predecessors and message
		// can be checked after the round trip.
		TestExecutionWithPartition unit = new TestExecutionWithPartition("unit",
				new TestExecution(path.toString(), "com/A::test", ETestExecutionResult.PASSED, 12, null, "h1", null),
				first, Set.of(), false);
		TestExecutionWithPartition ui = new TestExecutionWithPartition("ui",
				new TestExecution(path.toString(), "com/A::test", ETestExecutionResult.FAILURE, 30, "com/A", "h1",
						"expected 1"),
				merge, Set.of(first), true);

		TestExecutionIndex index = new TestExecutionIndex(new InMemoryStore());
		PairList<PartitionAndPath, TestExecutionWithPartition> values = new PairList<>();
		values.add(new PartitionAndPath("unit", path), unit);
		values.add(new PartitionAndPath("ui", path), ui);
		// Both entries share the path and differ only by partition, so neither overwrites the
		// other.
		index.setValues(values);

		// the history walk relies on equal stored executions and on their predecessors
		TestExecutionWithPartition read = index.getTestExecution("ui", path);
		assertEquals(ui, read);
		assertEquals(Set.of(first), read.getPredecessorCommits());
		assertEquals("expected 1", read.getTestExecution().getMessage().orElseThrow());
		// A partition with no stored execution for the path yields null rather than an exception.
		assertNull(index.getTestExecution("other", path));
		// The lookup takes a list of path sets and groups the results by path string, one
		// partition-and-result pair per partition.
		assertEquals(Set.of(new PartitionAndTestExecutionResult("ui", ETestExecutionResult.FAILURE),
				new PartitionAndTestExecutionResult("unit", ETestExecutionResult.PASSED)),
				index.getTestExecutionsFromAllPartitions(List.of(Set.of(path.toString()))).getCollection(path.toString()));

		TestDetailPathToExecutionPathIndex detailIndex = new TestDetailPathToExecutionPathIndex(new InMemoryStore());
		detailIndex.addTestExecutionPaths(List.of(unit, ui));
		UniformPath detailPath = TestUniformPathUtils.convertToTestUniformPath("com/A::test");
		// Both executions map their detail path to their own partition. The list comes back as ui
		// before unit, the reverse of insertion order.
		assertEquals(List.of("ui", "unit"), detailIndex.getPartitionsForDetailPath(detailPath));
	}
}
