package com.melnevo.index.findings.calculation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Computes and filters finding deltas between two commits. */
public class FindingDeltaCalculator {

	/**
	 * Applies the assessment filter and, if requested, the category and group filter of the settings to the findings.
	 */
	public static List<TrackedFinding> filterFindings(List<TrackedFinding> findings,
			BasicFindingsFilterSettings filterSettings, ProjectStorageSystem storageSystem,
			boolean applyCategoryFilter) {
		return CollectionUtils.filter(findings, finding -> filterSettings.passesAssessmentFilter(finding)
				&& (!applyCategoryFilter || filterSettings.passesCategoryFilter(finding)));
	}

	/**
	 * Computes the delta of the findings at or below the uniform path between the start and the end commit: findings
	 * only at the end are added, findings only at the start are removed, and findings at both whose location changed
	 * lie in changed code. Without numericDeltaOnly, the delta carries a summary of all its findings.
	 */
	public static FindingDelta computeUnfilteredDelta(String uniformPath, CommitDescriptor start,
			CommitDescriptor end, FindingsCalculationInfo calculationInfo, boolean numericDeltaOnly)
			throws StorageException {
		Map<String, TrackedFinding> startFindings = getFindingsById(uniformPath, start, calculationInfo);
		Map<String, TrackedFinding> endFindings = getFindingsById(uniformPath, end, calculationInfo);

		List<TrackedFinding> added = new ArrayList<>();
		List<TrackedFinding> changed = new ArrayList<>();
		for (TrackedFinding finding : endFindings.values()) {
			TrackedFinding startFinding = startFindings.get(finding.getId());
			if (startFinding == null) {
				added.add(finding);
			} else if (!Objects.equals(startFinding.getLocation(), finding.getLocation())) {
				changed.add(finding);
			}
		}
		List<TrackedFinding> removed = new ArrayList<>();
		for (TrackedFinding finding : startFindings.values()) {
			if (!endFindings.containsKey(finding.getId())) {
				removed.add(finding);
			}
		}
		if (numericDeltaOnly) {
			return FindingDelta.createWithoutSummary(added, changed, removed);
		}
		return FindingDelta.create(added, changed, removed,
				FindingsSummaryCalculator.createFindingsSummary(allFindings(added, changed, removed), false,
						calculationInfo));
	}

	private static Map<String, TrackedFinding> getFindingsById(String uniformPath, CommitDescriptor commit,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		Map<String, TrackedFinding> findings = new HashMap<>();
		for (var entry : FindingsServiceUtils.getFindingsArchitectureAware(calculationInfo.getStorageSystem(),
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()), uniformPath)) {
			for (TrackedFinding finding : entry.getSecond()) {
				findings.put(finding.getId(), finding);
			}
		}
		return findings;
	}

	/**
	 * Applies the category, group and assessment filters of the settings to all parts of the delta. A delta with
	 * summary gets the summary of the remaining findings.
	 */
	public static FindingDelta applyFilter(FindingDelta delta, BasicFindingsFilterSettings filterSettings,
			FindingsCalculationInfo calculationInfo) throws StorageException {
		List<TrackedFinding> added = filterFindings(delta.getAddedFindings(), filterSettings,
				calculationInfo.getStorageSystem(), true);
		List<TrackedFinding> changed = filterFindings(delta.getFindingsInChangedCode(), filterSettings,
				calculationInfo.getStorageSystem(), true);
		List<TrackedFinding> removed = filterFindings(delta.getRemovedFindings(), filterSettings,
				calculationInfo.getStorageSystem(), true);
		if (delta.getFindingsSummary() == null) {
			return FindingDelta.createWithoutSummary(added, changed, removed);
		}
		return FindingDelta.create(added, changed, removed, FindingsSummaryCalculator
				.createFindingsSummary(allFindings(added, changed, removed), false, calculationInfo));
	}

	/** Returns the delta without its summary; only the numbers of its findings are of interest. */
	public static FindingDelta getNumericDeltaOnly(FindingDelta delta) {
		return FindingDelta.createWithoutSummary(delta.getAddedFindings(), delta.getFindingsInChangedCode(),
				delta.getRemovedFindings());
	}

	private static List<TrackedFinding> allFindings(List<TrackedFinding> added, List<TrackedFinding> changed,
			List<TrackedFinding> removed) {
		List<TrackedFinding> all = new ArrayList<>(removed);
		all.addAll(changed);
		all.addAll(added);
		return all;
	}
}
