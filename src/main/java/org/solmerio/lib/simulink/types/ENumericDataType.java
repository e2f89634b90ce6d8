package org.solmerio.lib.simulink.types;

import java.math.BigDecimal;

/**
 * The numeric data types of Simulink with their value ranges. The names equal the Simulink type names in upper case
 * (e.g. "uint8" is {@link #UINT8}).
 */
public enum ENumericDataType {

	/** Boolean, i.e. 0 or 1. */
	BOOLEAN(false, "0", "1"),

	/** Signed 8 bit integer. */
	INT8(false, "-128", "127"),

	/** Unsigned 8 bit integer. */
	UINT8(false, "0", "255"),

	/** Signed 16 bit integer. */
	INT16(false, "-32768", "32767"),

	/** Unsigned 16 bit integer. */
	UINT16(false, "0", "65535"),

	/** Signed 32 bit integer. */
	INT32(false, "-2147483648", "2147483647"),

	/** Unsigned 32 bit integer. */
	UINT32(false, "0", "4294967295"),

	/** Signed 64 bit integer. */
	INT64(false, "-9223372036854775808", "9223372036854775807"),

	/** Unsigned 64 bit integer. */
	UINT64(false, "0", "18446744073709551615"),

	/** Half precision floating point. */
	HALF(true, "-65504", "65504"),

	/** Single precision floating point. */
	SINGLE(true, "-3.4028234663852886E38", "3.4028234663852886E38"),

	/** Double precision floating point. */
	DOUBLE(true, "-1.7976931348623157E308", "1.7976931348623157E308");

	/** Whether this is a floating point type. */
	private final boolean floatingPoint;

	/** The smallest value of the type. */
	private final BigDecimal min;

	/** The largest value of the type. */
	private final BigDecimal max;

	ENumericDataType(boolean floatingPoint, String min, String max) {
		this.floatingPoint = floatingPoint;
		this.min = new BigDecimal(min);
		this.max = new BigDecimal(max);
	}

	/** Returns the smallest value of the type. */
	public BigDecimal min() {
		return min;
	}

	/** Returns the largest value of the type. */
	public BigDecimal max() {
		return max;
	}

	/** Returns whether this is a floating point type. */
	public boolean isFloatingPoint() {
		return floatingPoint;
	}

	/** Returns whether the range of this type contains the range between the given values. */
	public boolean contains(BigDecimal lowest, BigDecimal highest) {
		return min.compareTo(lowest) <= 0 && max.compareTo(highest) >= 0;
	}
}
