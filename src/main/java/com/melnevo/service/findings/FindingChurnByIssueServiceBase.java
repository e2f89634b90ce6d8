/*
 * Looks up the finding churn for one issue. The issue id is first checked against the issue
 * indexes, the commits mapped to that issue pick the branch, and the churn is read with or without
 * blacklist handling. Death commits and locations are then refreshed, and resolved findings can be
 * removed.
 */
package com.melnevo.service.findings;

import com.melnevo.index.findings.calculation.FindingsServiceUtils;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;
import com.melnevo.index.utils.IssueUtils;

import jakarta.ws.rs.NotFoundException;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

public class FindingChurnByIssueServiceBase extends ApiBase {

	/**
	 * Given an issue id retrieves the {@link FindingChurnList} for that issue.
	 *
	 * @return {@link FindingChurnList} for the given issue.
	 */
	protected FindingChurnList getFindingChurn(String issueId, boolean removeBlacklistedFindings, boolean removeResolvedFindings) throws StorageException {
		// Fails with NotFoundException before any churn index is opened when no issue matches the
		// id.
		MelnevoIssue.MelnevoIssueId parsedIssueId = getActualIssueId(issueId);

		RepositoryCommitIssueMappingIndex mappingIndex = openProjectIndex(RepositoryCommitIssueMappingIndex.class, null);
		List<CommitDescriptor> issueCommits = mappingIndex.getCommitsForIssue(parsedIssueId);
		// Uses the branch of the issue's last mapped commit, or the default branch when no
		// first/last commit can be taken from the list.
		String branch = determineIssueBranch(issueCommits);

		FindingChurnListIndex findingChurnListIndex = openProjectIndex(FindingChurnListIndex.class, null);
		FindingChurnList findingChurnList;
		// The blacklist-aware path receives removeResolvedFindings itself, while the plain path
		// reads the churn list index directly; both fall back to an empty churn on the issue
		// branch.
		if (removeBlacklistedFindings) {
			findingChurnList = FindingsServiceUtils
					.getBlacklistAwareFindingChurnForIssue(getProjectStorageSystem(), parsedIssueId, branch, mappingIndex, removeResolvedFindings)
					.orElse(createEmptyFindingsChurn(branch));
		} else {
			findingChurnList = FindingsServiceUtils.getFindingChurnForIssue(parsedIssueId, findingChurnListIndex, mappingIndex)
					.orElse(createEmptyFindingsChurn(branch));
		}
		// Runs before the removal below, so resolved findings are judged on refreshed death
		// commits.
		FindingsServiceUtils.updateDeathCommitsAndLocations(getProjectStorageSystem(), branch, findingChurnList);
		if (removeResolvedFindings) {
			// Applied even on the blacklist-aware path, which was already given the same flag.
			findingChurnList.removeResolvedFindings();
		}
		return findingChurnList;
	}

	/**
	 * Looks up a single MelnevoIssue for the given issue id in the issue history index and returns its issue id.
	 * Throws a {@link NotFoundException} if no such issue is found.
	 */
	private MelnevoIssue.MelnevoIssueId getActualIssueId(String issueId) throws StorageException {
		IssueHistoryIndex issueHistoryIndex = openProjectIndex(IssueHistoryIndex.class, null);
		IssueIndex issueIndex = openProjectIndex(IssueIndex.class, null);
		Optional<MelnevoIssue> issue = IssueUtils.getSingleIssueHistoryForId(issueHistoryIndex, (IssueIndexBase) issueIndex, issueId,
				true);
		if (issue.isEmpty()) {
			throw new NotFoundException("Unknown issue with ID '" + issueId + "'.");
		}
		return issue.get().getId();
	}

	private static FindingChurnList createEmptyFindingsChurn(String branch) {
		// Anchored at the latest commit of the branch so callers always receive a churn list
		// rather than an empty Optional.
		return new FindingChurnList(CommitDescriptor.latestOnBranch(branch));
	}
	
	private String determineIssueBranch(List<CommitDescriptor> issueCommits) throws StorageException {
		return Optional.ofNullable(FirstLastCommit.extractFromList(issueCommits))
				.map(firstLastCommit -> firstLastCommit.lastCommit.getBranchName())
				.orElse(getDefaultBranchName());
	}
}
