package com.melnevo.index.repository.git.labeling;

import java.util.List;

import org.solmerio.lib.commons.collections.PairList;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The Git information of one connector for debugging the branch labeling: the commits with their parents and
 * branches, the branch labels stored per commit, the analyzed branches with their head commits and the default
 * branch.
 */
public class GitDebugInformation {

	/** The commits, ordered by commit time. */
	@JsonProperty("commits")
	private final List<TestCommitGraphNode> commits;

	/** The stored branch label of each commit (commit name, branch name). */
	@JsonProperty("branchNamesByCommitName")
	private final PairList<String, String> branchNamesByCommitName;

	/** The analyzed branches with their head commits (branch name, commit name). */
	@JsonProperty("branchesWithHeadCommit")
	private final PairList<String, String> branchesWithHeadCommit;

	/** The name of the default branch. */
	@JsonProperty("defaultBranchName")
	private final String defaultBranchName;

	/** Constructor. */
	public GitDebugInformation(List<TestCommitGraphNode> commits, PairList<String, String> branchNamesByCommitName,
			PairList<String, String> branchesWithHeadCommit, String defaultBranchName) {
		this.commits = commits;
		this.branchNamesByCommitName = branchNamesByCommitName;
		this.branchesWithHeadCommit = branchesWithHeadCommit;
		this.defaultBranchName = defaultBranchName;
	}
}
