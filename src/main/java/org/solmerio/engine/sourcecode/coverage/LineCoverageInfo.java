package org.solmerio.engine.sourcecode.coverage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.checkerframework.checker.nullness.qual.Nullable;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The line coverage of a file: the coverage of each covered (1-based) line, the time of the coverage and whether it
 * is only accurate to the method (a method's lines all count as executed when the method was).
 */
public class LineCoverageInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The timestamp of the coverage; -1 if unknown. */
	private final long timestamp;

	/** Whether the coverage is only accurate to the method. */
	private boolean methodAccurate;

	/** The coverage by line. */
	private final TreeMap<Integer, ELineCoverage> coverageByLine = new TreeMap<>();

	/** Constructor for coverage of unknown time. */
	public LineCoverageInfo(boolean methodAccurate) {
		this(-1, methodAccurate);
	}

	/** Constructor. */
	public LineCoverageInfo(long timestamp, boolean methodAccurate) {
		this.timestamp = timestamp;
		this.methodAccurate = methodAccurate;
	}

	/** Constructor for Jackson. */
	@JsonCreator
	public LineCoverageInfo(@JsonProperty("timestamp") long timestamp,
			@JsonProperty("methodAccurate") boolean methodAccurate,
			@JsonProperty("fullyCoveredLines") List<Integer> fullyCoveredLines,
			@JsonProperty("partiallyCoveredLines") List<Integer> partiallyCoveredLines,
			@JsonProperty("uncoveredLines") List<Integer> uncoveredLines) {
		this(timestamp, methodAccurate);
		addLines(uncoveredLines, ELineCoverage.NOT_COVERED);
		addLines(partiallyCoveredLines, ELineCoverage.PARTIALLY_COVERED);
		addLines(fullyCoveredLines, ELineCoverage.FULLY_COVERED);
	}

	/** Adds the lines with the coverage; <code>null</code> stands for none. */
	private void addLines(@Nullable List<Integer> lines, ELineCoverage coverage) {
		if (lines != null) {
			lines.forEach(line -> addLineCoverage(line, coverage));
		}
	}

	/** @see #timestamp */
	@JsonProperty("timestamp")
	public long getTimestamp() {
		return timestamp;
	}

	/** @see #methodAccurate */
	@JsonProperty("methodAccurate")
	public boolean isMethodAccurate() {
		return methodAccurate;
	}

	/** @see #methodAccurate */
	public void setMethodAccurate(boolean methodAccurate) {
		this.methodAccurate = methodAccurate;
	}

	/**
	 * Adds coverage for the line. A line already known keeps the higher of both coverages, so coverage of several
	 * sources (tests, reports) adds up.
	 */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		coverageByLine.merge(line, coverage, (first, second) -> first.compareTo(second) >= 0 ? first : second);
	}

	/** Adds the coverage of all lines of the other info (see {@link #addLineCoverage(int, ELineCoverage)}). */
	public void addAll(LineCoverageInfo other) {
		other.coverageByLine.forEach(this::addLineCoverage);
	}

	/** Returns the coverage of the line, or <code>null</code> if the line has none. */
	public @Nullable ELineCoverage getLineCoverage(int line) {
		return coverageByLine.get(line);
	}

	/** Returns the highest line with coverage; 0 if there is none. */
	@JsonIgnore
	public int getHighestLineNumber() {
		if (coverageByLine.isEmpty()) {
			return 0;
		}
		return coverageByLine.lastKey();
	}

	/** Returns the lines with the coverage, in ascending order. */
	public List<Integer> getLines(ELineCoverage coverage) {
		List<Integer> lines = new ArrayList<>();
		for (Map.Entry<Integer, ELineCoverage> entry : coverageByLine.entrySet()) {
			if (entry.getValue() == coverage) {
				lines.add(entry.getKey());
			}
		}
		return lines;
	}

	/** Returns the fully covered lines. */
	@JsonProperty("fullyCoveredLines")
	public List<Integer> getFullyCoveredLines() {
		return getLines(ELineCoverage.FULLY_COVERED);
	}

	/** Returns the partially covered lines. */
	@JsonProperty("partiallyCoveredLines")
	public List<Integer> getPartiallyCoveredLines() {
		return getLines(ELineCoverage.PARTIALLY_COVERED);
	}

	/** Returns the uncovered lines. */
	@JsonProperty("uncoveredLines")
	public List<Integer> getUncoveredLines() {
		return getLines(ELineCoverage.NOT_COVERED);
	}
}
