/*
 * Builds line coverage with repeated entries for the same lines, moves it through a
 * LocationAdjuster that inserts one line at the top, and merges the result into other coverage,
 * checking that the better coverage is kept each time.
 */
package org.solmerio.engine.sourcecode.coverage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;

/** Tests moving line coverage to a newer version of a file and merging coverage. */
class TestCoverageUtilsTest {

	@Test
	void movesCoverageToTheAdjustedLinesAndKeepsTheHigherCoverageOnMerge() {
		LineCoverageInfo coverage = new LineCoverageInfo(42, true);
		coverage.addLineCoverage(1, ELineCoverage.FULLY_COVERED);
		coverage.addLineCoverage(2, ELineCoverage.NOT_COVERED);
		coverage.addLineCoverage(3, ELineCoverage.PARTIALLY_COVERED);
		// a second report covers line 2 after all; the better coverage wins
		coverage.addLineCoverage(2, ELineCoverage.PARTIALLY_COVERED);
		coverage.addLineCoverage(3, ELineCoverage.NOT_COVERED);

		List<String> errors = new ArrayList<>();
		LineCoverageInfo adjusted = TestCoverageUtils.adjustCoverageInfo(coverage,
				new LocationAdjuster("a();\nb();\nc();\n", "// new\na();\nb();\nc();\n"), errors::add, "");

		assertEquals(42, adjusted.getTimestamp());
		assertEquals(true, adjusted.isMethodAccurate());
		assertNull(adjusted.getLineCoverage(1));
		assertEquals(List.of(2), adjusted.getFullyCoveredLines());
		assertEquals(List.of(3, 4), adjusted.getPartiallyCoveredLines());
		assertEquals(4, adjusted.getHighestLineNumber());
		assertEquals(List.of(), errors);

		LineCoverageInfo merged = new LineCoverageInfo(false);
		merged.addLineCoverage(3, ELineCoverage.FULLY_COVERED);
		merged.addAll(adjusted);
		assertEquals(List.of(2, 3), merged.getFullyCoveredLines());
	}
}
