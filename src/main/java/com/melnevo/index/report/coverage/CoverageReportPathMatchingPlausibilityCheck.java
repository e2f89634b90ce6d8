/*
 * Decides whether a repository path is a plausible match for a path named in a coverage report. A
 * candidate is rejected when it lies outside the optional prefix or when the retriever holds no
 * coverage for the report path. Unless the line check is disabled, the highest covered line of the
 * report path is then checked against the candidate's line count from the token element index, so
 * coverage that reaches past the end of the file rejects the mapping. The set of report paths is
 * read once, in the constructor.
 */
package com.melnevo.index.report.coverage;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.SimpleValidLinesFilter;
import org.solmerio.engine.index.resource.TokenElementLineInfoIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;

/**
 * Checks whether a pathMatchingCandidate prefixed by the {@link #pathPrefix} has coverage data in the {@link #coverageInfoRetriever}. Furthermore, the
 * highest covered line for the covered path is checked against the total number of lines for the pathMatchingCandidate inside the
 * {@link #tokenElementLineInfoIndex}. At this check, most live/derived/out scoping mistakes are identified.
 *
 */
public class CoverageReportPathMatchingPlausibilityCheck extends PathMatchingPlausibilityCheck {
	private static final Logger LOGGER = LogManager.getLogger();

	private final CoverageInfoRetriever coverageInfoRetriever;
	private final String pathPrefix;
	private final Set<String> allPaths;

	private final boolean disablePlausibilityCheckForPathMapping;

	public CoverageReportPathMatchingPlausibilityCheck(TokenElementLineInfoIndex tokenElementLineInfoIndex,
			CoverageInfoRetriever coverageInfoRetriever, String pathPrefix, boolean disablePlausibilityCheckForPathMapping) {
		super(tokenElementLineInfoIndex);
		this.coverageInfoRetriever = coverageInfoRetriever;
		this.pathPrefix = pathPrefix;
		// Snapshot of the report paths, so each check does a set lookup instead of asking the
		// retriever again.
		this.allPaths = coverageInfoRetriever.getAllPaths();
		this.disablePlausibilityCheckForPathMapping = disablePlausibilityCheckForPathMapping;
	}

	@Override
	public boolean check(String pathMatchingCandidate, String pathFromReport) {
		// A null prefix means every candidate passes this step.
		if (pathPrefix != null && !pathMatchingCandidate.startsWith(pathPrefix)) {
			LOGGER.warn("pathMatchingCandidate: " + pathMatchingCandidate + " pathFromReport: " + pathFromReport + " pathPrefix: "
					+ pathPrefix);
			return false;
		}

		if (!allPaths.contains(pathFromReport)) {
			LOGGER.error("No coverage info found for report path " + pathFromReport);
			return false;
		}

		// The flag skips only the line-count comparison; the prefix and coverage-existence checks
		// above still apply.
		if (disablePlausibilityCheckForPathMapping) {
			return true;
		}

		LineCoverageInfo lineCoverageInfo = coverageInfoRetriever.getAllLineCoverage().get(pathFromReport);

		// Without line data or with a highest line of 0 there is nothing to compare, so the match
		// is accepted.
		if (lineCoverageInfo == null) {
			return true;
		}

		int highestLineNumber = lineCoverageInfo.getHighestLineNumber();

		if (highestLineNumber == 0) {
			return true;
		}

		TokenElementLineInfo tokenElementLineInfo;
		try {
			tokenElementLineInfo = tokenElementLineInfoIndex.getLineInfo(pathMatchingCandidate);
		} catch (StorageException e) {
			// A candidate whose line info cannot be read is rejected rather than accepted
			// unchecked.
			LOGGER.warn("Could not open token element index for path " + pathMatchingCandidate);
			return false;
		}

		// The filter is built from the candidate's total line count and tested with the highest
		// covered line; a line that it rejects is logged and makes the check fail.
		SimpleValidLinesFilter validLinesFilter = new SimpleValidLinesFilter(tokenElementLineInfo.getLineCount());

		boolean isValidLine = validLinesFilter.isValidLine(highestLineNumber);

		if (!isValidLine) {
			LOGGER.warn("Path {} has implausible covered line: {}", pathMatchingCandidate, highestLineNumber);
		}

		return isValidLine;
	}

}
