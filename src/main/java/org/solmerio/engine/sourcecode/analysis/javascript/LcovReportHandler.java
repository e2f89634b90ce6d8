package org.solmerio.engine.sourcecode.analysis.javascript;

import java.math.BigInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;

/** Handles LCOV reports. */
public class LcovReportHandler {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final String SF = "SF:";
	private static final int SF_LENGTH = SF.length();
	private static final String DA = "DA:";
	private static final int DA_LENGTH = DA.length();
	private static final String BRDA = "BRDA:";
	private static final int BRDA_LENGTH = BRDA.length();

	/** Receiver for coverage info. */
	private final CoverageInfoRetriever lineCoverageInfoRetriever;

	/** File that is currently parsed. */
	private String currentFile = null;

	/**
	 * Flag that indicates if at least one line coverage info has been added for
	 * the current file.
	 */
	private boolean hadLineCoverageInfo = false;

	/** Maps from lines to taken branches */
	private final CounterSet<Integer> lineToBranchesTaken = new CounterSet<>();
	/** Maps from lines to not taken branches */
	private final CounterSet<Integer> lineToBranchesNotTaken = new CounterSet<>();

	/**
	 * Receiver for the current file's coverage. Will be initialized and used
	 * lazily (only if coverage information is actually added for a file).
	 */
	private @Nullable LineCoverageInfo currentLineCoverageInfo;

	/** Constructor. */
	public LcovReportHandler(CoverageInfoRetriever lineCoverageInfoRetriever) {
		// The receiver must be non-null because coverage entries are fetched from it lazily during
		// parsing.
		CCSMAssert.isNotNull(lineCoverageInfoRetriever);
		this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
	}

	/**
	 * Handles an LCOV report.
	 * 
	 * @throws SolmeRioException
	 *             in case of parse errors
	 */
	public void handleReport(String report) throws SolmeRioException {
		int startOfCurrentLineOffset = 0;
		int currentLine = 0;
		// Stops when processNextLine returns -1. currentLine starts at 0 and is used only in error
		// messages.
		while (startOfCurrentLineOffset >= 0) {
			startOfCurrentLineOffset = processNextLine(report,
					startOfCurrentLineOffset, currentLine);
			currentLine++;
		}
	}

	/**
	 * Processes the next line of the report.
	 *
	 * @return the offset of the next line in the report or -1 if the end of the
	 *         file is reached.
	 */
	private int processNextLine(String lcovData, int startOfCurrentLineOffset,
			int currentLine) throws SolmeRioException {
		if (lcovData.startsWith(SF, startOfCurrentLineOffset)) {
			return processFileName(lcovData, startOfCurrentLineOffset);
		}
		if (lcovData.startsWith(DA, startOfCurrentLineOffset)) {
			requireCurrentFile(currentLine);
			return processCoverageInfoLine(lcovData, startOfCurrentLineOffset,
					currentLine);
		}
		if (lcovData.startsWith(BRDA, startOfCurrentLineOffset)) {
			requireCurrentFile(currentLine);
			return processBranchCoverageInfoLine(lcovData,
					startOfCurrentLineOffset, currentLine);
		}

		// This line is of a different, uninteresting type.
		// Skip the whole line by interpreting it as plain text.
		int startOfNextLine = lcovData.indexOf('\n', startOfCurrentLineOffset);
		if (startOfNextLine < 0) {
			return -1;
		}
		return startOfNextLine + 1;
	}

	/**
	 * Parses a file name line of the report and sets the current file accordingly.
	 *
	 * @return the offset of the next line in the report.
	 */
	private int processFileName(String lcovData, int startOfCurrentLineOffset) {
		int fileStartOffset = startOfCurrentLineOffset + SF_LENGTH;
		// Stripping "./" turns "SF:./src/a.js" into "src/a.js".
		if (lcovData.startsWith("./", fileStartOffset)) {
			// Skip leading ./
			fileStartOffset += 2;
		}
		int endOfLine = lcovData.indexOf('\n', fileStartOffset);
		int fileEndOffset = getOffsetForLastCharacterBeforeEndOfline(lcovData,
				endOfLine);
		currentFile = lcovData.substring(fileStartOffset, fileEndOffset);
		// Cleared so that the first DA line of the new file fetches or creates that file's own
		// entry.
		currentLineCoverageInfo = null;
		hadLineCoverageInfo = false;

		// Reset branch information for the new file
		lineToBranchesTaken.clear();
		lineToBranchesNotTaken.clear();

		return endOfLine + 1;
	}

	/**
	 * Parses a coverage information line of the report and adds the coverage to
	 * the current file.
	 *
	 * @return the offset of the next line in the report.
	 */
	private int processCoverageInfoLine(String lcovData,
			int startOfCurrentLineOffset, int currentLine)
			throws SolmeRioException {

		int numberStartOffset = startOfCurrentLineOffset + DA_LENGTH;
		// The search can start at the line start because the "DA:" prefix holds no comma, so this
		// finds the comma between line number and count.
		int separatorOffset = lcovData.indexOf(',', startOfCurrentLineOffset);

		int endOfLine = lcovData.indexOf('\n', separatorOffset);
		int secondNumberEndOffset = getOffsetForLastCharacterBeforeEndOfline(
				lcovData, endOfLine);

		// Potential checksum makes our life difficult. Stop before it
		int nextCommaOffset = lcovData.indexOf(',', separatorOffset + 1);
		// A DA line may carry a trailing checksum after a second comma, so the count ends there:
		// "DA:12,3,abc" yields the count text "3".
		if (nextCommaOffset >= 0 && nextCommaOffset < secondNumberEndOffset) {
			secondNumberEndOffset = nextCommaOffset;
		}

		// Values of "-" or values beyond the long range come back as 0 from parseNumber.
		int line = (int) parseNumber(
				lcovData.substring(numberStartOffset, separatorOffset),
				"line number", currentLine);
		long executionCount = parseNumber(
				lcovData.substring(separatorOffset + 1, secondNumberEndOffset),
				"execution count", currentLine);

		// The coverage entry is created only on the first DA line, so a file with an SF line but
		// no DA lines never gets an entry.
		if (currentLineCoverageInfo == null) {
			// Only if an actual coverage info is added we add the file to the coverage
			currentLineCoverageInfo = lineCoverageInfoRetriever
					.getOrCreateLineCoverageInfo(currentFile);
		}
		currentLineCoverageInfo.addLineCoverage(line,
				getLineCoverage(line, executionCount));
		hadLineCoverageInfo = true;

		return endOfLine + 1;
	}

	/**
	 * Parses a branch information line of the report and updates the counting
	 * accordingly.
	 *
	 * @return the offset of the next line in the report.
	 */
	private int processBranchCoverageInfoLine(String lcovData,
			int startOfCurrentLineOffset, int currentLine)
			throws SolmeRioException {
		if (hadLineCoverageInfo) {
			throw new SolmeRioException(
					"Expected all branch information (BRDA) to be listed before "
							+ "the line information (DA) in line " + currentLine
							+ " as described in the specification!");
		}
		int numberStartOffset = startOfCurrentLineOffset + BRDA_LENGTH;
		int separatorOffset = lcovData.indexOf(',', startOfCurrentLineOffset);
		int secondComma = lcovData.indexOf(',', separatorOffset + 1);
		int thirdComma = lcovData.indexOf(',', secondComma + 1);
		// BRDA fields are line, block, branch and taken count, so the count is the text after the
		// third comma.
		int endOfLine = lcovData.indexOf('\n', thirdComma + 1);
		int line = (int) parseNumber(
				lcovData.substring(numberStartOffset, separatorOffset),
				"line number", currentLine);
		long executionCount = parseNumber(
				lcovData.substring(thirdComma + 1,
						getOffsetForLastCharacterBeforeEndOfline(lcovData,
								endOfLine)),
				"execution count", currentLine);

		// A "-" count parses to 0 and is therefore counted as a not-taken branch.
		if (executionCount > 0) {
			lineToBranchesTaken.inc(line);
		} else {
			lineToBranchesNotTaken.inc(line);
		}

		return endOfLine + 1;
	}

	/**
	 * Returns the offset of the last character before the end of the line.
	 */
	private static int getOffsetForLastCharacterBeforeEndOfline(String lcovData,
			int newLineCharacterOffset) {
		// This handles a carriage return preceding the newline character.
		int offsetForLastCharacterBeforeEndOfline = newLineCharacterOffset;
		// Drops a carriage return before the newline so CRLF reports give the same values as LF
		// reports.
		if (lcovData.charAt(offsetForLastCharacterBeforeEndOfline - 1) == '\r') {
			offsetForLastCharacterBeforeEndOfline--;
		}
		return offsetForLastCharacterBeforeEndOfline;
	}

	/**
	 * Checks if there is a current file and throws an exception if that is not
	 * the case.
	 */
	private void requireCurrentFile(int reportLineNumber)
			throws SolmeRioException {
		if (currentFile == null) {
			throw new SolmeRioException(
					"Parse error. No file for coverage info in line "
							+ reportLineNumber);
		}
	}

	/** Returns the coverage for the given line. */
	private ELineCoverage getLineCoverage(int line, long executionCount) {
		// An executed line counts as partially covered only if at least one taken and one
		// not-taken branch were recorded for it. Branch counts are cleared at each SF line, so
		// only BRDA lines of the current file section that come before this DA line count.
		if (executionCount > 0) {
			if (lineToBranchesTaken.getValue(line) > 0
					&& lineToBranchesNotTaken.getValue(line) > 0) {
				return ELineCoverage.PARTIALLY_COVERED;
			}
			return ELineCoverage.FULLY_COVERED;
		}
		return ELineCoverage.NOT_COVERED;
	}

	/**
	 * Parses a decimal number from a string and throws an exception in case of
	 * invalid parsing.
	 */
	private static long parseNumber(String s, String numberName, int lineNumber)
			throws SolmeRioException {
		// A "-" instead of an actual number is treated as zero.
		if ("-".equals(s)) {
			// A "-" stands for a count that was never recorded, so it is read as 0.
			return 0L;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			try {
				// Tells a number too large for a long apart from text that is not a number. The
				// first is logged and gives 0, the second fails the parse.
				BigInteger largeValue = new BigInteger(s);
				LOGGER.error(
						"LCOV report contains " + numberName + " of value " + largeValue
								+ " which is larger than a Java long. This indicates memory corruption "
								+ "in the tested application. As a conservative strategy the execution count "
								+ "will be set to 0. Any other execution counts may be corrupted as well and "
								+ "consequently the contained coverage may not represent the actual coverage.");
				return 0L;
			} catch (NumberFormatException e1) {
				throw new SolmeRioException(
						"Parser error. Expected integer for " + numberName + " in line "
								+ lineNumber + ". " + e.getMessage());
			}
		}
	}
}
