package com.melnevo.index.merge_request;

import com.melnevo.index.code_change.CodeChangeIndex;
import com.melnevo.index.findings.calculation.BasicFindingsFilterSettings;
import com.melnevo.index.findings.calculation.FindingDeltaCalculator;
import com.melnevo.index.findings.calculation.FindingsCalculationInfo;

import java.util.List;

import org.solmerio.engine.index.repository.MergeBaseInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.FindingDelta;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Computes the findings a proposed merge would bring into the target branch. */
public class MergeRequestFindingChurnCalculator {

	private MergeRequestFindingChurnCalculator() {
		// utility class
	}

	/**
	 * Returns the delta of the findings between the merge base (or the point the source branch was forked from) and
	 * the source commit: findings added and removed on the source side, and the findings whose code was changed on
	 * the source side since then. The filter settings are applied to all parts.
	 */
	public static FindingDelta getFindingDeltaForMerge(CommitDescriptor sourceCommit, CommitDescriptor targetCommit,
			BasicFindingsFilterSettings filterSettings, FindingsCalculationInfo calculationInfo,
			MergeBaseInfo mergeBaseInfo) throws StorageException {
		CommitDescriptor base = mergeBaseInfo.getBranchPoint().orElseGet(mergeBaseInfo::getMergeBase);
		FindingDelta delta = FindingDeltaCalculator.computeUnfilteredDelta("", base, sourceCommit, calculationInfo,
				false);
		CodeChangeIndex codeChangeIndex = calculationInfo.getStorageSystem().openProjectIndex(CodeChangeIndex.class,
				HistoryAccessOption.readTimestamp(sourceCommit.getBranchName(), sourceCommit.getTimestamp()));
		List<TrackedFinding> findingsInChangedCode = codeChangeIndex
				.reduceToFindingsInChangedCode(delta.getFindingsInChangedCode(), base.getTimestamp());
		return FindingDeltaCalculator.applyFilter(FindingDelta.create(delta.getAddedFindings(),
				findingsInChangedCode, delta.getRemovedFindings(), delta.getFindingsSummary()), filterSettings,
				calculationInfo);
	}
}
