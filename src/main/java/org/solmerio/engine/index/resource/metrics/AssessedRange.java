package org.solmerio.engine.index.resource.metrics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A range of values that is assessed with a color. The lower bound is exclusive and the upper bound inclusive, so the
 * ranges -1..30 (green) and 30..75 (yellow) assess 0 and 30 as green and 31 as yellow.
 */
@IndexValueClass
public class AssessedRange implements Serializable {

	/** ID to ensure serialization compatibility. */
	private static final long serialVersionUID = 1;

	/** The lower bound (exclusive). */
	private final double lower;

	/** The upper bound (inclusive). */
	private final double upper;

	/** The color of the values in the range. */
	private final ETrafficLightColor color;

	/** Constructor. */
	public AssessedRange(double lower, double upper, ETrafficLightColor color) {
		this.lower = lower;
		this.upper = upper;
		this.color = color;
	}

	/** Returns whether the value lies in the range. */
	private boolean contains(double value) {
		return lower < value && value <= upper;
	}

	/**
	 * Returns an assessment of one count of the color of the first range that holds the value, or of the default
	 * color if none does.
	 */
	public static Assessment determineAssessment(double value, List<AssessedRange> ranges,
			ETrafficLightColor defaultColor) {
		for (AssessedRange range : ranges) {
			if (range.contains(value)) {
				return new Assessment(range.color);
			}
		}
		return new Assessment(defaultColor);
	}

	/** Checks that every range has a color and bounds in order and that no two ranges overlap. */
	public static void checkRanges(List<AssessedRange> ranges) throws SolmeRioException {
		List<AssessedRange> sortedRanges = new ArrayList<>(ranges);
		for (AssessedRange range : sortedRanges) {
			if (range.color == null || Double.isNaN(range.lower) || Double.isNaN(range.upper)
					|| range.lower > range.upper) {
				throw new SolmeRioException("Invalid range: " + range);
			}
		}
		sortedRanges.sort(Comparator.comparingDouble(range -> range.lower));
		for (int i = 1; i < sortedRanges.size(); i++) {
			if (sortedRanges.get(i).lower < sortedRanges.get(i - 1).upper) {
				throw new SolmeRioException("Ranges overlap: " + sortedRanges.get(i - 1) + " and " + sortedRanges.get(i));
			}
		}
	}

	@Override
	public String toString() {
		return "(" + lower + ", " + upper + "]: " + color;
	}
}
