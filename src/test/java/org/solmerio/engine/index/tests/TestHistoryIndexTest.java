/*
 * Checks how the test history index reads entries back from its store and describes them for
 * queries. Entries are written straight into the store under the keys that the index's describer
 * computes, so the test depends on the describer's key scheme. Reads by ID, field values and the
 * result comparator are then checked on those entries.
 */
package org.solmerio.engine.index.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Comparator;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Tests the test history as the test query service reads, filters and sorts it. */
class TestHistoryIndexTest {

	@Test
	void describesEntriesByTheirResultsReadableName() throws Exception {
		InMemoryStore store = new InMemoryStore();
		TestHistoryIndex index = new TestHistoryIndex(store);
		// Only the uniform path and the result of these entries are asserted on; the two entries
		// differ in path and result.
		TestHistoryEntry passed = new TestHistoryEntry("-test-execution-/b", "unit", ETestExecutionResult.PASSED, 10, 1);
		TestHistoryEntry failed = new TestHistoryEntry("-test-execution-/a", "unit", ETestExecutionResult.FAILURE, 20, 1);
		for (TestHistoryEntry entry : List.of(passed, failed)) {
			// Keys come from the describer, so the index finds these entries exactly as if it had
			// written them itself.
			store.put(StringUtils.stringToBytes(index.getDescriber().getKey(entry)), StorageUtils.serialize(entry));
		}

		// An ID with no stored entry is skipped rather than returned as null, so only one entry
		// comes back.
		assertEquals(List.of("-test-execution-/b"),
				index.getByIds(List.of("-test-execution-/b", "-test-execution-/missing")).stream()
						.map(TestHistoryEntry::getUniformPath).toList());
		// queries and suggestions use the readable names of the results
		assertEquals("failure", index.getDescriber().getFieldValue(failed, "result"));

		// Sorting happens after reading, so the order holds whatever order getAllObjects returns;
		// reversed, PASSED comes before FAILURE, which means the plain comparator puts FAILURE
		// first.
		Comparator<TestHistoryEntry> byResult = index.getDescriber().getValueComparator("result");
		assertEquals(List.of("-test-execution-/b", "-test-execution-/a"),
				index.getAllObjects().stream().sorted(byResult.reversed()).map(TestHistoryEntry::getUniformPath).toList());
	}
}
