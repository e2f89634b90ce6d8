/*
 * Checks that ImpactReason counts a code change only when its time lies strictly after the
 * baseline. The change can come from a changed-method time in the map, or from the last
 * constructor argument, which impacts without adding any changed location.
 */
package com.melnevo.index.testimpact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Tests which changes since a baseline make a test impacted. */
class ImpactReasonTest {

	@Test
	void countsOnlyChangesAfterTheBaseline() {
		MethodId changed = new MethodId("src/A.java", 0);
		// Long.MIN_VALUE as the last argument keeps it from counting, so only the map's change at
		// 500 matters.
		ImpactReason reason = new ImpactReason(false, false, Map.of(changed, 500L), Long.MIN_VALUE);

		assertTrue(reason.isCodeChangeReasonAfter(499));
		assertEquals(Set.of(changed), reason.getChangedMethodLocations(499));
		// a change at the baseline itself is not after it
		assertFalse(reason.isCodeChangeReasonAfter(500));
		assertEquals(Set.of(), reason.getChangedMethodLocations(500));
	}

	@Test
	void deletedMethodsImpactWithoutChangedLocations() {
		// With an empty map, the change at 700 comes only from the last argument: impacted after
		// 600, but with no locations, and not after 700.
		ImpactReason reason = new ImpactReason(false, false, Map.of(), 700L);

		assertTrue(reason.isCodeChangeReasonAfter(600));
		assertTrue(reason.getChangedMethodLocations(600).isEmpty());
		assertFalse(reason.isCodeChangeReasonAfter(700));
	}
}
