package org.solmerio.engine.sourcecode.coverage;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.region.SimpleRegion;

/** Utility class for adjusting line and probe coverage info. */
public class TestCoverageUtils {

	/**
	 * Adjusts the given coverage info.
	 *
	 * @param coverageInfo
	 *            the coverage info to be adjusted.
	 * @param adjuster the adjuster to be used.
	 * @param logger
	 *            the logger for status messages. An error is written if the
	 *            lines in the info cannot be mapped to valid lines in the
	 *            result.
	 * @param appendToErrorMessage
	 *            appended to the log message
	 * @return the adjusted coverage. Is <code>null</code> if the coverage info
	 *         itself is <code>null</code>.
	 */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverageInfo,
			LocationAdjuster adjuster, ILogger logger, String appendToErrorMessage) {
		if (coverageInfo == null) {
			return null;
		}

		// The copy keeps the timestamp and method accuracy but starts with no lines; each coverage
		// type's adjusted lines are added below.
		LineCoverageInfo adjustedCoverageInfo = new LineCoverageInfo(coverageInfo.getTimestamp(),
				coverageInfo.isMethodAccurate());

		// Each coverage type is mapped on its own, so an invalid line is reported once for every
		// type that contains it.
		for (ELineCoverage lineCoverageType : ELineCoverage.values()) {
			List<Integer> relevantLines = lineCoverageType.getRelevantLines(coverageInfo);
			adjustLines(relevantLines, lineCoverageType, adjustedCoverageInfo, adjuster, logger, appendToErrorMessage);
		}

		return adjustedCoverageInfo;
	}

	/**
	 * Adjusts the given lines and adds them with the given coverage type.
	 *
	 * @param adjustedCoverageInfo in-out parameter
	 */
	private static void adjustLines(List<Integer> lines, ELineCoverage coverageType, LineCoverageInfo adjustedCoverageInfo,
			LocationAdjuster adjuster, ILogger logger, String appendToErrorMessage) {

		// This set is passed to the adjuster for the lines it cannot map; it is reported once
		// after the loop instead of once per line.
		Set<Integer> invalidLines = new HashSet<>();
		for (int line : lines) {
			SimpleRegion adjustedLines = adjuster.adjustLine(line, invalidLines);
			// A line that cannot be mapped contributes no coverage at all.
			if (adjustedLines == null) {
				continue;
			}
			// One original line may map to several result lines, and every one of them gets the
			// same type; e.g. line 5 mapped to region 10..12 marks lines 10, 11 and 12.
			for (int adjustedLine = adjustedLines.getStart(); adjustedLine <= adjustedLines.getEnd(); adjustedLine++) {
				adjustedCoverageInfo.addLineCoverage(adjustedLine, coverageType);
			}
		}
		reportInvalidLines(logger, appendToErrorMessage, invalidLines, adjuster);
	}

	/** Report invalid lines to the log. */
	public static void reportInvalidLines(String appendToErrorMessage, Set<Integer> invalidLines,
			LocationAdjuster adjuster) {
		reportInvalidLines(org.apache.logging.log4j.LogManager.getLogger()::error, appendToErrorMessage, invalidLines,
				adjuster);
	}

	/** Report invalid lines */
	private static void reportInvalidLines(ILogger logger, String appendToErrorMessage, Set<Integer> invalidLines,
			LocationAdjuster adjuster) {
		if (!invalidLines.isEmpty()) {
			logger.error("Encountered invalid lines: " + invalidLines + ". Line count: "
					+ adjuster.getOriginalLineCount() + ". " + appendToErrorMessage);
		}
	}

	/**
	 * Adjust coverage info.
	 *
	 * @param probeCoverageInfo the probe coverage info to adjust in-place. Can be <code>null</code>.
	 * @param adjuster the adjuster to be used.
	 * @param logger
	 *            the logger for status messages. An error is written if the
	 *            lines in the info cannot be mapped to valid lines in the
	 *            result.
	 * @param appendToErrorMessage
	 *            appended to the log message
	 */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo probeCoverageInfo, LocationAdjuster adjuster,
			ILogger logger, String appendToErrorMessage) {
		if (probeCoverageInfo == null) {
			return;
		}

		// One set for all probes, so at most one error is logged per call.
		Set<Integer> invalidLines = new HashSet<>();

		UnmodifiableList<CoverageProbeBase> probes = probeCoverageInfo.getProbes();
		List<CoverageProbeBase> validProbes = new ArrayList<>();

		for (CoverageProbeBase probe : probes) {
			SimpleRegion adjustedRegion = adjuster.adjustLine(probe.getLine(), invalidLines);
			if (adjustedRegion != null) {
				// Probes whose line cannot be mapped are dropped from the info.
				validProbes.add(probe);
				// The probe object is changed in place, and only the region start is kept; e.g.
				// region 10..12 gives line 10.
				probe.setLine(adjustedRegion.getStart());
			}
		}
		reportInvalidLines(logger, appendToErrorMessage, invalidLines, adjuster);

		// The list is replaced after the loop because the one read from the info is unmodifiable.
		probeCoverageInfo.setProbes(validProbes);
	}

	/** Adjust coverage info to statements. Modifies coverage in place */
	public static void adjustCoverageToStatements(LineCoverageInfo coverage, List<ShallowEntity> entities) {
		for (ShallowEntity shallowEntity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.STATEMENT)) {
			int startLine = shallowEntity.getStartLine();
			int endLine = shallowEntity.getEndLine();
			// The coverage of a statement's first line decides the coverage of all its
			// continuation lines.
			ELineCoverage lineCoverage = coverage.getLineCoverage(startLine);

			// if a statement has child statements, we cannot assume that the whole statement is genuine. An example is a
			// try-with-resources construct, where we would otherwise overwrite the coverage of the try-block, but only have coverage
			// for the resources entries.
			boolean hasChildStatements = shallowEntity.hasChildren();

			// no need to override the coverage if it is only 1 line, as it adds no value
			if (!hasChildStatements && startLine != endLine && lineCoverage != null && lineCoverage != ELineCoverage.NOT_COVERED) {
				// This starts after the first line, which already has the coverage; e.g. a covered
				// statement on lines 4..6 marks lines 5 and 6. Lines that are uncovered or have no
				// coverage are never spread.
				for (int i = startLine + 1; i <= endLine; ++i) {
					coverage.addLineCoverage(i, lineCoverage);
				}
			}
		}
	}
}
