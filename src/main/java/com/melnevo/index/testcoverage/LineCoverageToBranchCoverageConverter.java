package com.melnevo.index.testcoverage;

import java.util.List;

import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;

/**
 * Derives branch coverage from line coverage: a branch is covered if the first line it leads to was executed. A
 * branch leading out of the enclosing code counts as covered if its decision was executed and another branch of the
 * same decision was not taken every time (its target is not fully covered).
 */
public class LineCoverageToBranchCoverageConverter {

	/** The line coverage. */
	private final LineCoverageInfo lineCoverageInfo;

	/** All branches of the element. */
	private final List<CodeBranch> codeBranches;

	/** Constructor. */
	public LineCoverageToBranchCoverageConverter(LineCoverageInfo lineCoverageInfo, List<CodeBranch> codeBranches) {
		this.lineCoverageInfo = lineCoverageInfo;
		this.codeBranches = codeBranches;
	}

	/** Returns whether the branch was taken. */
	public boolean isBranchCovered(CodeBranch branch) {
		if (branch.getTargetLine() >= 0) {
			return isExecuted(branch.getTargetLine());
		}
		if (!isExecuted(branch.getStartLine())) {
			return false;
		}
		for (CodeBranch other : codeBranches) {
			if (other != branch && other.getStartLine() == branch.getStartLine() && other.getTargetLine() >= 0
					&& lineCoverageInfo.getLineCoverage(other.getTargetLine()) == ELineCoverage.FULLY_COVERED) {
				return false;
			}
		}
		return true;
	}

	/** Whether any code on the line was executed. */
	private boolean isExecuted(int line) {
		ELineCoverage coverage = lineCoverageInfo.getLineCoverage(line);
		return coverage == ELineCoverage.FULLY_COVERED || coverage == ELineCoverage.PARTIALLY_COVERED;
	}
}
