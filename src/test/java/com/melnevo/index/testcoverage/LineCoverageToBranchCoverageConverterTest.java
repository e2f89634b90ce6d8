package com.melnevo.index.testcoverage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;

/** Tests deriving branch coverage of a file from its line coverage, as the branch coverage service does. */
class LineCoverageToBranchCoverageConverterTest {

	private static final String CODE = String.join("\n",
			"class A {", // 1
			"  void m(int x) {", // 2
			"    if (x > 0) {", // 3
			"      a();", // 4
			"    } else {", // 5
			"      b();", // 6
			"    }", // 7
			"    if (x > 1) {", // 8
			"      c();", // 9
			"    }", // 10
			"    d();", // 11
			"  }", // 12
			"}");

	@Test
	void branchesAreCoveredByTheLinesTheyLeadTo() {
		TokenElementInfo element = TokenElementInfo.createWithLocalPreprocessing("src/A.java", ELanguage.JAVA, CODE);
		List<CodeBranch> branches = CoverableBranchAnalyzer.getBranchInfo(element).getCodeBranches();
		assertEquals("[if-true@3->4, if-false@3->5, if-true@8->9, if-false@8->11]", branches.toString());

		LineCoverageInfo lines = new LineCoverageInfo(false);
		for (int line : List.of(3, 4, 8, 11)) {
			lines.addLineCoverage(line, ELineCoverage.FULLY_COVERED);
		}
		lines.addLineCoverage(6, ELineCoverage.NOT_COVERED);
		lines.addLineCoverage(9, ELineCoverage.NOT_COVERED);

		LineCoverageToBranchCoverageConverter converter = new LineCoverageToBranchCoverageConverter(lines, branches);
		assertEquals(List.of(true, false, false, true), branches.stream().map(converter::isBranchCovered).toList());

		// a decision on a line without coverage information is not coverable
		lines = new LineCoverageInfo(false);
		lines.addLineCoverage(8, ELineCoverage.NOT_COVERED);
		assertEquals(2, BranchCoverageToCoverableLinesAdjuster.filterCoverableBranches(branches, lines).size());
	}

	/** The false branch of an if nested last in a then part leads past the else part, to the line after both. */
	@Test
	void nestedIfFalseBranchLeadsPastTheElsePart() {
		String code = String.join("\n", "class A {", "  void m(int x) {", "    if (x > 0) {", "      if (x > 1) {",
				"        a();", "      }", "    } else {", "      b();", "    }", "    c();", "  }", "}");
		TokenElementInfo element = TokenElementInfo.createWithLocalPreprocessing("src/A.java", ELanguage.JAVA, code);
		assertEquals("[if-true@3->4, if-false@3->7, if-true@4->5, if-false@4->10]",
				CoverableBranchAnalyzer.getBranchInfo(element).getCodeBranches().toString());
	}
}
