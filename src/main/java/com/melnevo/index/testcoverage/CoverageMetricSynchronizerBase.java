package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.resource.TokenElementLineInfoBuilder;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TestCoverageUtils;

/** Base of the computations of coverage metrics; holds the correction of line coverage to the coverable lines. */
public abstract class CoverageMetricSynchronizerBase {

	/**
	 * Corrects the line coverage of the element in place: coverage found for the first line of a statement is
	 * spread to all its lines, and coverable lines without coverage count as not covered.
	 *
	 * @param entities
	 *            the shallow entities of the element; <code>null</code> if it has none
	 * @param lineCoverageInfoPresent
	 *            whether coverage was found; without it, no statement coverage is spread
	 */
	public static void correctLineCoverage(TokenElementInfo elementInfo, LineCoverageInfo coverage,
			@Nullable List<ShallowEntity> entities, boolean lineCoverageInfoPresent) {
		if (lineCoverageInfoPresent && entities != null) {
			TestCoverageUtils.adjustCoverageToStatements(coverage, entities);
		}
		for (int line : TokenElementLineInfoBuilder.build(elementInfo).getCoverableLines()) {
			if (coverage.getLineCoverage(line) == null) {
				coverage.addLineCoverage(line, ELineCoverage.NOT_COVERED);
			}
		}
	}
}
