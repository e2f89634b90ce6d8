package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The finding churn of a commit (or a range of commits): the findings added, the findings in code changed and the
 * findings removed.
 */
@ExportToTypeScript
public class FindingChurnList implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The commit (the last one for a range). */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The added findings. */
	@JsonProperty("addedFindings")
	private final List<TrackedFinding> addedFindings;

	/** The findings that lie in changed code. */
	@JsonProperty("findingsInChangedCode")
	private final List<TrackedFinding> findingsInChangedCode;

	/** The removed findings. */
	@JsonProperty("removedFindings")
	private final List<TrackedFinding> removedFindings;

	/** Creates an empty churn for the commit. */
	public FindingChurnList(CommitDescriptor commit) {
		this(commit, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
	}

	/** Constructor. */
	@JsonCreator
	public FindingChurnList(@JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("addedFindings") List<TrackedFinding> addedFindings,
			@JsonProperty("findingsInChangedCode") List<TrackedFinding> findingsInChangedCode,
			@JsonProperty("removedFindings") List<TrackedFinding> removedFindings) {
		this.commit = commit;
		this.addedFindings = new ArrayList<>(addedFindings);
		this.findingsInChangedCode = new ArrayList<>(findingsInChangedCode);
		this.removedFindings = new ArrayList<>(removedFindings);
	}

	/**
	 * Combines the churns of consecutive commits (oldest first) into the churn of the range: a finding added and
	 * removed again within the range drops out, one removed and added again counts as in changed code.
	 */
	public static FindingChurnList combine(List<FindingChurnList> churns) {
		Map<String, TrackedFinding> added = new LinkedHashMap<>();
		Map<String, TrackedFinding> changed = new LinkedHashMap<>();
		Map<String, TrackedFinding> removed = new LinkedHashMap<>();
		for (FindingChurnList churn : churns) {
			for (TrackedFinding finding : churn.removedFindings) {
				changed.remove(finding.getId());
				if (added.remove(finding.getId()) == null) {
					removed.put(finding.getId(), finding);
				}
			}
			for (TrackedFinding finding : churn.addedFindings) {
				if (removed.remove(finding.getId()) != null) {
					changed.put(finding.getId(), finding);
				} else {
					added.put(finding.getId(), finding);
				}
			}
			for (TrackedFinding finding : churn.findingsInChangedCode) {
				if (added.containsKey(finding.getId())) {
					added.put(finding.getId(), finding);
				} else {
					changed.put(finding.getId(), finding);
				}
			}
		}
		CommitDescriptor lastCommit = churns.get(churns.size() - 1).getCommit();
		return new FindingChurnList(lastCommit, new ArrayList<>(added.values()), new ArrayList<>(changed.values()),
				new ArrayList<>(removed.values()));
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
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

	/** Returns all findings of the churn by ID. */
	@JsonIgnore
	public Map<String, TrackedFinding> getAllFindings() {
		Map<String, TrackedFinding> findings = new LinkedHashMap<>();
		for (TrackedFinding finding : addedFindings) {
			findings.put(finding.getId(), finding);
		}
		for (TrackedFinding finding : findingsInChangedCode) {
			findings.put(finding.getId(), finding);
		}
		for (TrackedFinding finding : removedFindings) {
			findings.put(finding.getId(), finding);
		}
		return findings;
	}

	/** Removes the added findings and the findings in changed code that have been resolved (removed) since. */
	public void removeResolvedFindings() {
		addedFindings.removeIf(finding -> !finding.isAlive());
		findingsInChangedCode.removeIf(finding -> !finding.isAlive());
	}
}
