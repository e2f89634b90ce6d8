package org.solmerio.engine.index.system_info;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.OptionalDouble;

/**
 * One named value of a {@link SystemInfoFragmentBase}, e.g. "RAM used" with "3.5 GB". Entries that carry a number
 * also keep it as a numeric value, which is exported as a metric.
 */
public class SystemInfoEntry {

	/** The format for the numbers shown in system info values, e.g. 12.35. */
	public static final DecimalFormat FORMAT = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

	/** The name of the entry. */
	private final String name;

	/** The readable value of the entry. */
	private final String value;

	/** The numeric value of the entry, if any. */
	private final OptionalDouble numericValue;

	/** Constructor for an entry without a numeric value. */
	public SystemInfoEntry(String name, String value) {
		this(name, value, OptionalDouble.empty());
	}

	/** Constructor for an entry whose readable value differs from its numeric value. */
	public SystemInfoEntry(String name, String value, double numericValue) {
		this(name, value, OptionalDouble.of(numericValue));
	}

	/** Constructor for an entry whose value is a number. */
	public SystemInfoEntry(String name, double numericValue) {
		this(name, FORMAT.format(numericValue), OptionalDouble.of(numericValue));
	}

	private SystemInfoEntry(String name, String value, OptionalDouble numericValue) {
		this.name = name;
		this.value = value;
		this.numericValue = numericValue;
	}

	/** Returns the name of the entry. */
	public String getName() {
		return name;
	}

	/** Returns the readable value of the entry. */
	public String getValue() {
		return value;
	}

	/** Returns the numeric value of the entry, if it has one. */
	public OptionalDouble getNumericValue() {
		return numericValue;
	}
}
