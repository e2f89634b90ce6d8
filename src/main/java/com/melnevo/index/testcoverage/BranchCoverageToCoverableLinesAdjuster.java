package com.melnevo.index.testcoverage;

import java.util.List;

import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Restricts branches to the coverable volume: a branch whose decision lies on a line the line coverage does not
 * count (e.g. excluded from coverage) is dropped.
 */
public class BranchCoverageToCoverableLinesAdjuster {

	/** Returns the branches whose decision line has line coverage information. */
	public static List<CodeBranch> filterCoverableBranches(List<CodeBranch> codeBranches,
			LineCoverageInfo lineCoverageInfo) {
		return CollectionUtils.filter(codeBranches, branch -> lineCoverageInfo.getLineCoverage(branch.getStartLine()) != null);
	}
}
