package com.melnevo.index.findings.calculation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Findings together with the numbers of non-blacklisted, tolerated and false positive findings among the findings
 * they were filtered from.
 */
@ExportToTypeScript
public class FindingsWithCount {

	/** The findings. */
	@JsonProperty("findings")
	private List<TrackedFinding> findings;

	/** Number of findings that are not blacklisted. */
	@JsonProperty("nonBlacklistedFindingsCount")
	private final int nonBlacklistedFindingsCount;

	/** Number of tolerated findings. */
	@JsonProperty("toleratedFindingsCount")
	private final int toleratedFindingsCount;

	/** Number of false positive findings. */
	@JsonProperty("falsePositivesCount")
	private final int falsePositivesCount;

	/** Constructor. */
	@JsonCreator
	public FindingsWithCount(@JsonProperty("findings") List<TrackedFinding> findings,
			@JsonProperty("nonBlacklistedFindingsCount") int nonBlacklistedFindingsCount,
			@JsonProperty("toleratedFindingsCount") int toleratedFindingsCount,
			@JsonProperty("falsePositivesCount") int falsePositivesCount) {
		this.findings = findings;
		this.nonBlacklistedFindingsCount = nonBlacklistedFindingsCount;
		this.toleratedFindingsCount = toleratedFindingsCount;
		this.falsePositivesCount = falsePositivesCount;
	}

	/** Merges two results: the findings are concatenated and the counts added. */
	public static FindingsWithCount merge(FindingsWithCount first, FindingsWithCount second) {
		List<TrackedFinding> findings = new ArrayList<>(first.findings);
		findings.addAll(second.findings);
		return new FindingsWithCount(findings, first.nonBlacklistedFindingsCount + second.nonBlacklistedFindingsCount,
				first.toleratedFindingsCount + second.toleratedFindingsCount,
				first.falsePositivesCount + second.falsePositivesCount);
	}

	/** @see #findings */
	public List<TrackedFinding> getFindings() {
		return findings;
	}

	/** @see #findings */
	public void setFindings(List<TrackedFinding> findings) {
		this.findings = findings;
	}

	/** @see #nonBlacklistedFindingsCount */
	public int getNonBlacklistedFindingsCount() {
		return nonBlacklistedFindingsCount;
	}

	/** @see #toleratedFindingsCount */
	public int getToleratedFindingsCount() {
		return toleratedFindingsCount;
	}

	/** @see #falsePositivesCount */
	public int getFalsePositivesCount() {
		return falsePositivesCount;
	}
}
