package com.melnevo.index.repository.git.labeling;

import com.melnevo.index.repository.git.GitMainRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.eclipse.jgit.revwalk.RevCommit;
import org.solmerio.engine.index.shared.RepositoryException;

/**
 * Labels the commits of a Git repository with the branch they belong to in the commit tree. Starting at the head of
 * each analyzed branch, in the order of the branch prioritizer, the labeler follows the first parents and labels
 * every commit not labeled yet with that branch, so each branch becomes the path from its head back to the commit
 * it was forked from. Labels once given are kept: the stored labels are never changed.
 */
public class PathBuildingBranchLabeler {

	/** The labels given before (commit name, branch name). */
	private final Map<String, String> knownBranchNamesByCommitName;

	/** Head commits of branches to use instead of the repository's (branch name, commit name). */
	private final Map<String, String> headCommitOverrides;

	/** The commits that may be labeled, by name. */
	private final Map<String, RevCommit> commitGraph;

	/** Orders the branches: earlier branches take the shared commits. */
	private final Comparator<String> branchPrioritizer;

	/** Whether a branch is analyzed. */
	private final Predicate<String> branchFilter;

	/** The repository. */
	private final GitMainRepository repository;

	/** Constructor. */
	public PathBuildingBranchLabeler(Map<String, String> knownBranchNamesByCommitName,
			Map<String, String> headCommitOverrides, Map<String, RevCommit> commitGraph,
			Comparator<String> branchPrioritizer, Predicate<String> branchFilter, GitMainRepository repository) {
		this.knownBranchNamesByCommitName = knownBranchNamesByCommitName;
		this.headCommitOverrides = headCommitOverrides;
		this.commitGraph = commitGraph;
		this.branchPrioritizer = branchPrioritizer;
		this.branchFilter = branchFilter;
		this.repository = repository;
	}

	/** Returns the analyzed branches with their head commits (branch name, commit name), ordered by priority. */
	public Map<String, String> extractBranchesWithHeadCommit() throws RepositoryException {
		Map<String, String> heads = new HashMap<>(repository.getBranchHeads());
		heads.putAll(headCommitOverrides);
		List<String> branches = new ArrayList<>(heads.keySet());
		branches.removeIf(branchFilter.negate());
		branches.sort(branchPrioritizer);
		Map<String, String> result = new LinkedHashMap<>();
		for (String branch : branches) {
			result.put(branch, heads.get(branch));
		}
		return result;
	}

	/** Labels the commits of the graph that are not labeled yet and returns their labels (commit name, branch). */
	public Map<String, String> labelNewCommits() throws RepositoryException {
		Map<String, String> newLabels = new HashMap<>();
		for (Map.Entry<String, String> branchAndHead : extractBranchesWithHeadCommit().entrySet()) {
			RevCommit commit = commitGraph.get(branchAndHead.getValue());
			while (commit != null && !knownBranchNamesByCommitName.containsKey(commit.getName())
					&& !newLabels.containsKey(commit.getName())) {
				newLabels.put(commit.getName(), branchAndHead.getKey());
				commit = commit.getParentCount() == 0 ? null : commitGraph.get(commit.getParent(0).getName());
			}
		}
		return newLabels;
	}
}
