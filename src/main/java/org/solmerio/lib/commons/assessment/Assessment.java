package org.solmerio.lib.commons.assessment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An assessment, i.e. a frequency for each {@link ETrafficLightColor}. For example, an assessment of the file sizes of
 * a folder holds how many lines of code lie in red, yellow and green files.
 */
@ExportToTypeScript
@IndexValueClass(containedInBackup = true)
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class Assessment implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The frequency of each color, indexed by the color's ordinal. */
	@JsonProperty("mapping")
	private int[] mapping = new int[ETrafficLightColor.values().length];

	/** Creates an empty assessment. */
	public Assessment() {
		// empty assessment
	}

	/** Creates an assessment with a single entry of the given color. */
	public Assessment(ETrafficLightColor color) {
		add(color);
	}

	/** Returns the sum of the given assessments. */
	public static Assessment aggregate(List<Assessment> assessments) {
		Assessment result = new Assessment();
		for (Assessment assessment : assessments) {
			result.add(assessment);
		}
		return result;
	}

	/** Adds a single entry of the given color. */
	public void add(ETrafficLightColor color) {
		add(color, 1);
	}

	/** Adds the given frequency to the given color. */
	public void add(ETrafficLightColor color, int frequency) {
		mapping[color.ordinal()] += frequency;
	}

	/** Adds the frequencies of the given assessment to this one. */
	public void add(Assessment other) {
		for (int i = 0; i < mapping.length; i++) {
			mapping[i] += other.mapping[i];
		}
	}

	/** Returns the frequency of the given color. */
	public int getColorFrequency(ETrafficLightColor color) {
		return mapping[color.ordinal()];
	}

	/** Returns the sum of all frequencies. */
	public int getSize() {
		return Arrays.stream(mapping).sum();
	}

	/**
	 * Returns the most dominant color (see {@link ETrafficLightColor#getDominantColor(ETrafficLightColor)}) with a
	 * positive frequency, or {@link ETrafficLightColor#UNKNOWN} for an empty assessment.
	 */
	public ETrafficLightColor getDominantColor() {
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (mapping[color.ordinal()] > 0) {
				return color;
			}
		}
		return ETrafficLightColor.UNKNOWN;
	}

	/**
	 * Returns the color with the highest frequency (the more dominant one on ties), or
	 * {@link ETrafficLightColor#UNKNOWN} for an empty assessment.
	 */
	public ETrafficLightColor getMostFrequentColor() {
		ETrafficLightColor result = ETrafficLightColor.UNKNOWN;
		int maxFrequency = 0;
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (mapping[color.ordinal()] > maxFrequency) {
				maxFrequency = mapping[color.ordinal()];
				result = color;
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Assessment && Arrays.equals(mapping, ((Assessment) other).mapping);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(mapping);
	}

	/** Returns the frequencies of the colors, e.g. "[RED: 2, GREEN: 5]". */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("[");
		for (ETrafficLightColor color : ETrafficLightColor.values()) {
			if (mapping[color.ordinal()] != 0) {
				if (result.length() > 1) {
					result.append(", ");
				}
				result.append(color.name()).append(": ").append(mapping[color.ordinal()]);
			}
		}
		return result.append("]").toString();
	}
}
