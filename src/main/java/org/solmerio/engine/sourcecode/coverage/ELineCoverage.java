package org.solmerio.engine.sourcecode.coverage;

import java.util.List;

/** The coverage of a line, ordered from least to most covered. */
public enum ELineCoverage {

	/** No code on the line was executed. */
	NOT_COVERED,

	/** Some, but not all code on the line was executed (e.g. one of two branches). */
	PARTIALLY_COVERED,

	/** All code on the line was executed. */
	FULLY_COVERED;

	/** Returns the (1-based) lines of the info that have this coverage, in ascending order. */
	public List<Integer> getRelevantLines(LineCoverageInfo coverageInfo) {
		return coverageInfo.getLines(this);
	}
}
