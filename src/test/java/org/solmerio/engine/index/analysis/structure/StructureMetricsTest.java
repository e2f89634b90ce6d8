/*
 * Parses a small Java class and checks the line counts, the per-method nesting depth and the
 * cyclomatic complexity, plus the thresholds that turn a metric into a traffic-light color. Both
 * method metrics read the shallow entities of the same element and return their values in method
 * order.
 */
package org.solmerio.engine.index.analysis.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.analysis.structure.MethodMetricAnalyzerBase.MethodValue;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

/** Tests the structure metrics on a parsed Java file. */
class StructureMetricsTest {

	/**
	 * Fifteen lines: check() has an if holding a for, plus a && in its condition, while empty()
	 * has no statements.
	 */
	private static final String CODE = """
			// header comment
			class A {

				int check(int a, int b) {
					if (a > 0 && b > 0) {
						for (int i = 0; i < a; i++) {
							b++;
						}
					}
					return b;
				}

				void empty() {
				}
			}
			""";

	@Test
	void measuresLinesAndMethods() throws Exception {
		TokenElementInfo element = TokenElementInfo.createWithPreprocessing("src/A.java", ELanguage.JAVA, false, CODE,
				new ArrayList<>(), new ArrayList<>(), null);

		// Both the element text and a reader over CODE give 15, so the trailing newline of the
		// text block adds no extra line.
		assertEquals(15, LOCAnalyzer.countLoc(element.getText()));
		assertEquals(15, LOCAnalyzer.countLoc(new BufferedReader(new StringReader(CODE))));
		// the comment line and the two blank lines are no source lines
		assertEquals(12, LOCAnalyzer.countSloc(element.getTokens()));

		List<MethodValue> nesting = new ShallowParsedStatementNestingDepthAnalyzer()
				.measureMethods(element.getShallowEntitiesWithoutPreprocessorTokens());
		// check() nests the for inside the if, which gives depth 2; empty() gives 0.
		assertEquals(List.of(2, 0), nesting.stream().map(MethodValue::value).toList());

		List<MethodValue> complexity = new CyclomaticComplexityAnalyzer()
				.measureMethods(element.getShallowEntitiesWithoutPreprocessorTokens());
		// check() gets 4, that is 1 for the method plus one each for the if, the && and the for;
		// empty() keeps the base value 1.
		assertEquals(List.of(4, 1), complexity.stream().map(MethodValue::value).toList());
		assertEquals(8, MethodMetricAnalyzerBase.countLines(complexity.get(0).method()));
	}

	@Test
	void colorsByThresholds() {
		// A value equal to the first threshold is still green, so that bound is inclusive.
		assertEquals(ETrafficLightColor.GREEN, StructuringAnalysis.determineColor(30, 30, 75));
		assertEquals(ETrafficLightColor.YELLOW, StructuringAnalysis.determineColor(31, 30, 75));
		// 76 lies above the second threshold, 75, which gives red; 31 lies just above the first,
		// which gives yellow.
		assertEquals(ETrafficLightColor.RED, StructuringAnalysis.determineColor(76, 30, 75));
	}
}
