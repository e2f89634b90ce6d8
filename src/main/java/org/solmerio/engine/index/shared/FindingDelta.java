package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The findings changed in a time range: the added ones, those in changed code and the removed ones,
 * optionally with a summary of all of them.
 */
@ExportToTypeScript
public class FindingDelta implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Findings added in the range. */
	@JsonProperty("addedFindings")
	private final List<TrackedFinding> addedFindings;

	/** Findings that existed before but lie in code changed in the range. */
	@JsonProperty("findingsInChangedCode")
	private final List<TrackedFinding> findingsInChangedCode;

	/** Findings removed in the range. */
	@JsonProperty("removedFindings")
	private final List<TrackedFinding> removedFindings;

	/** Summary of all findings of the delta, may be null. */
	@JsonProperty("findingsSummary")
	private final FindingsSummaryInfo findingsSummary;

	/** Constructor. */
	private FindingDelta(List<? extends TrackedFinding> addedFindings,
			List<? extends TrackedFinding> findingsInChangedCode, List<? extends TrackedFinding> removedFindings,
			FindingsSummaryInfo findingsSummary) {
		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);
		this.findingsSummary = findingsSummary;
	}

	/** Creates a delta with summary. */
	public static FindingDelta create(List<? extends TrackedFinding> addedFindings,
			List<? extends TrackedFinding> findingsInChangedCode, List<? extends TrackedFinding> removedFindings,
			FindingsSummaryInfo findingsSummary) {
		return new FindingDelta(addedFindings, findingsInChangedCode, removedFindings, findingsSummary);
	}

	/** Creates a delta without summary. */
	public static FindingDelta createWithoutSummary(List<? extends TrackedFinding> addedFindings,
			List<? extends TrackedFinding> findingsInChangedCode, List<? extends TrackedFinding> removedFindings) {
		return new FindingDelta(addedFindings, findingsInChangedCode, removedFindings, null);
	}

	/** @see #addedFindings */
	public List<TrackedFinding> getAddedFindings() {
		return addedFindings;
	}

	/** @see #findingsInChangedCode */
	public List<TrackedFinding> getFindingsInChangedCode() {
		return findingsInChangedCode;
	}

	/** @see #removedFindings */
	public List<TrackedFinding> getRemovedFindings() {
		return removedFindings;
	}

	/** @see #findingsSummary */
	public FindingsSummaryInfo getFindingsSummary() {
		return findingsSummary;
	}

	/** Returns the number of added findings. */
	@JsonIgnore
	public int getNumberOfAddedFindings() {
		return addedFindings.size();
	}

	/** Returns the number of findings in changed code. */
	@JsonIgnore
	public int getNumberOfFindingsInChangedCode() {
		return findingsInChangedCode.size();
	}

	/** Returns the number of removed findings. */
	@JsonIgnore
	public int getNumberOfRemovedFindings() {
		return removedFindings.size();
	}
}
