package org.solmerio.lib.simulink.types;

import java.util.List;

/**
 * Determines the narrowest numeric type that holds all values between the minimum of one type and the maximum of
 * another. Integers are only widened to integers; as soon as a floating point type is involved, the result is a
 * floating point type. Integer ranges no integer type can hold (e.g. int8 and uint64) give double.
 */
/* package */ class NarrowestContainingTypeMatrix {

	/** The integer types, narrowest first. */
	private static final List<ENumericDataType> INTEGER_TYPES = List.of(ENumericDataType.INT8,
			ENumericDataType.UINT8, ENumericDataType.INT16, ENumericDataType.UINT16, ENumericDataType.INT32,
			ENumericDataType.UINT32, ENumericDataType.INT64, ENumericDataType.UINT64);

	/** The floating point types, narrowest first. */
	private static final List<ENumericDataType> FLOATING_POINT_TYPES = List.of(ENumericDataType.HALF,
			ENumericDataType.SINGLE, ENumericDataType.DOUBLE);

	/**
	 * Returns the narrowest type containing the minimum of the first and the maximum of the second type.
	 */
	/* package */ static ENumericDataType getNarrowestContainingType(ENumericDataType typeWithLowestMinValue,
			ENumericDataType typeWithHighestMaxValue) {
		List<ENumericDataType> candidates = INTEGER_TYPES;
		if (typeWithLowestMinValue.isFloatingPoint() || typeWithHighestMaxValue.isFloatingPoint()) {
			candidates = FLOATING_POINT_TYPES;
		}
		for (ENumericDataType candidate : candidates) {
			if (candidate.contains(typeWithLowestMinValue.min(), typeWithHighestMaxValue.max())) {
				return candidate;
			}
		}
		return ENumericDataType.DOUBLE;
	}
}
