/*
 * Checks CoverageMetricSynchronizerBase.correctLineCoverage on a short Java snippet. Coverage
 * reported only for the first line of a call that spans two lines spreads to both lines. A
 * coverable statement with no report is marked uncovered, and a blank line stays without coverage.
 */
package com.melnevo.index.testcoverage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/** Tests correcting line coverage to the statements and coverable lines of a file, as the coverage service does. */
class CoverageMetricSynchronizerBaseTest {

	/**
	 * The trailing comments give the 1-based line numbers that the coverage entries refer to.
	 */
	private static final String CODE = String.join("\n",
			"class A {", // 1
			"  void m() {", // 2
			"    call(1,", // 3
			"        2);", // 4
			"", // 5
			"    other();", // 6
			"  }", // 7
			"}");

	@Test
	void spreadsStatementCoverageAndMarksCoverableLinesWithoutCoverage() {
		TokenElementInfo element = TokenElementInfo.createWithLocalPreprocessing("src/A.java", ELanguage.JAVA, CODE);
		LineCoverageInfo coverage = new LineCoverageInfo(false);
		coverage.addLineCoverage(3, ELineCoverage.FULLY_COVERED);

		CoverageMetricSynchronizerBase.correctLineCoverage(element, coverage,
				element.getShallowEntitiesWithPreprocessorTokens(), true);

		assertEquals(List.of(3, 4), coverage.getFullyCoveredLines());
		assertEquals(List.of(6), coverage.getUncoveredLines().stream().filter(line -> line > 3).toList());
		assertEquals(null, coverage.getLineCoverage(5));
	}
}
