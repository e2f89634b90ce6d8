package com.melnevo.index.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.ws.rs.BadRequestException;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.tests.ETestExecutionResult;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;

/** Tests the bookkeeping of manual SAP tests as the SAP test event endpoints drive it. */
class TemporarySapTestInfoIndexTest {

	private static final InternalProjectId PROJECT = new InternalProjectId("p");

	/**
	 * A started test blocks another start of the same user in the project until it is stopped; updates fill in what
	 * is given and keep the rest.
	 */
	@Test
	void runningTestIsUpdatedAndStopped() throws Exception {
		TemporarySapTestInfoIndex index = new TemporarySapTestInfoIndex(new InMemoryStore());
		ManualSapTestInfo started = new ManualSapTestInfo(1000, "alice", PROJECT, "login", null, null);
		index.setValue(started.makeKey(), started);
		String prefix = TemporarySapTestInfoIndex.makeKeyPrefix(started);
		assertEquals(1, index.getUnfinishedTestsStartingWith(prefix).size());
		assertTrue(index.getUnfinishedTestsStartingWith(TemporarySapTestInfoIndex
				.makeKeyPrefix(new ManualSapTestInfo(0, "bob", PROJECT, null, null, null))).isEmpty());

		index.update(new ManualSapTestInfo(0, "alice", PROJECT, null, ETestExecutionResult.PASSED, "ok"), false,
				false);
		ManualSapTestInfo stopped = index
				.update(new ManualSapTestInfo(0, "alice", PROJECT, null, null, "done"), true, true);

		assertEquals("login", stopped.getTestName());
		assertEquals(ETestExecutionResult.PASSED, stopped.getResult());
		assertEquals("done", stopped.getMessage());
		assertEquals(stopped.getMessage(), index.getValue(started.makeKey()).getMessage());
		assertTrue(index.getUnfinishedTestsStartingWith(prefix).isEmpty());
		assertThrows(BadRequestException.class,
				() -> index.update(new ManualSapTestInfo(0, "alice", PROJECT, null, null, null), false, false));
	}

	/** The timer stands still while the test is paused and runs on after the next update. */
	@Test
	void pauseHaltsTheTimer() {
		ManualSapTestInfo info = new ManualSapTestInfo(1000, "alice", PROJECT, "t", null, null);
		ManualSapTestInfo noChange = new ManualSapTestInfo(0, "alice", PROJECT, null, null, null);
		info.update(noChange, true, false, 1500);
		assertEquals(500, info.getDuration(9000));
		info.update(noChange, false, false, 9000);
		info.update(noChange, true, true, 9200);
		assertEquals(700, info.getDuration(20000));
	}
}
