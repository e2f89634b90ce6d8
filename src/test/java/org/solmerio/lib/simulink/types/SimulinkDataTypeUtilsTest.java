package org.solmerio.lib.simulink.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** Tests the output types of product and sum blocks, which rest on the ranges of the numeric types. */
class SimulinkDataTypeUtilsTest {

	/** Products widen the containing input type by one step; mixed 32 bit inputs give fixed point. */
	@Test
	void productBlockOutputType() {
		assertEquals("int32", SimulinkDataTypeUtils.determineProductBlockOutputType(Set.of("int8", "int16")));
		assertEquals("int32", SimulinkDataTypeUtils.determineProductBlockOutputType(Set.of("uint16", "int8")));
		assertEquals("int64", SimulinkDataTypeUtils.determineProductBlockOutputType(Set.of("int32")));
		assertEquals("fixdt", SimulinkDataTypeUtils.determineProductBlockOutputType(Set.of("int32", "int8")));
	}

	/** Sums keep the widest input if it contains all others, else they need fixed point. */
	@Test
	void sumBlockOutputType() {
		assertEquals("int16", SimulinkDataTypeUtils.determineSumBlockOutputType(Set.of("int8", "int16")));
		assertEquals("fixdt", SimulinkDataTypeUtils.determineSumBlockOutputType(Set.of("uint16", "int8")));
		assertEquals("uint8", SimulinkDataTypeUtils.determineSumBlockOutputType(Set.of("boolean")));
	}
}
