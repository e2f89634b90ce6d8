package org.solmerio.engine.index.repository;

import com.google.common.annotations.VisibleForTesting;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.annotations.StepParameter;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Extracts the id of contained issues by matching against one or more patterns.
 */
public class RepositoryCommitIssueMappingSynchronizer extends RepositoryCommitMappingSynchronizerBase {

	/** Name of the pattern parameter. */
	public static final String ISSUE_IN_COMMIT_PATTERN_PARAMETER = "issue-in-commit-pattern";

	/** Name of the pattern parameter. */
	public static final String ISSUE_IN_BRANCH_PATTERN_PARAMETER = "issue-in-branch-pattern";

	/** Applies a regex transformation to extracted issue IDs. */
	public static final String ISSUE_ID_COMMIT_RENAME_RULE_PARAMETER = "issue-id-commit-rename-rule";

	/** Applies a regex transformation to issue IDs extracted from branch names. */
	public static final String ISSUE_ID_BRANCH_RENAME_RULE_PARAMETER = "issue-id-branch-rename-rule";

	/** Parameter that determines the connector for the issue IDs */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** The index storing the commit to id mappings */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryCommitIssueMappingIndex changeByIssueIndex;

	/** The {@link CommitDescriptorIndex} instance index to resolve commits for. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** @see #CONNECTOR_ID_PARAMETER */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	private String connectorId;

	/** @see #ISSUE_IN_COMMIT_PATTERN_PARAMETER */
	@StepParameter(value = ISSUE_IN_COMMIT_PATTERN_PARAMETER, optional = true)
	private String issueInCommitPattern;

	/** @see #ISSUE_IN_BRANCH_PATTERN_PARAMETER */
	@StepParameter(value = ISSUE_IN_BRANCH_PATTERN_PARAMETER, optional = true)
	private String issueInBranchPattern;

	/** @see #ISSUE_ID_COMMIT_RENAME_RULE_PARAMETER */
	@StepParameter(value = ISSUE_ID_COMMIT_RENAME_RULE_PARAMETER, optional = true)
	private final PairList<String, String> issueIdCommitRenameRules = new PairList<>();

	/**
	 * Compiled lazily on the first call to transform.
	 */
	private PairList<Pattern, String> compiledIssueIdCommitRenameRules;

	/** @see #ISSUE_ID_BRANCH_RENAME_RULE_PARAMETER */
	@StepParameter(value = ISSUE_ID_BRANCH_RENAME_RULE_PARAMETER, optional = true)
	private final PairList<String, String> issueIdBranchRenameRules = new PairList<>();

	private PairList<Pattern, String> compiledIssueIdBranchRenameRules;

	@Override
	protected void storeMapping(SetMap<CommitDescriptor, String> newCommitsToIds) throws StorageException {
		// Every extracted ID is qualified with connectorId, so the same raw ID under two
		// connectors gives two distinct issues.
		SetMap<CommitDescriptor, MelnevoIssueId> entries = newCommitsToIds
				.mapValues(possibleIssueId -> new MelnevoIssueId(connectorId, possibleIssueId));
		storeFirstAndLastCommitForIssues(entries, changeByIssueIndex, commitDescriptorIndex);
		changeByIssueIndex.addRelations(entries);
	}

	/** Returns the ID of the connector the extracted issue IDs belong to. */
	protected String getConnectorId() {
		return connectorId;
	}

	/**
	 * Stores the first and last commit for the given commits. This overrides if there is a new first or last commit for
	 * an issue.
	 */
	@VisibleForTesting
	static void storeFirstAndLastCommitForIssues(SetMap<CommitDescriptor, MelnevoIssueId> newCommitsToIds,
			RepositoryCommitIssueMappingIndex changeByIssueIndex, CommitDescriptorIndex commitDescriptorIndex)
			throws StorageException {

		// Inverted so the new commits can be looked up per issue.
		SetMap<MelnevoIssueId, CommitDescriptor> newIdsToCommits = newCommitsToIds.invert();
		// The stored values come back aligned with allIssueIds by position, which is what makes
		// the zip correct.
		List<MelnevoIssueId> allIssueIds = new ArrayList<MelnevoIssueId>(newCommitsToIds.getValues());
		Map<MelnevoIssueId, FirstLastCommit> idsAndCommits = PairList
				.zip(allIssueIds, changeByIssueIndex.getFirstAndLastCommitsForIssues(allIssueIds)).toMap();

		// Only store values that are new first or last commits
		Map<MelnevoIssueId, FirstLastCommit> newValuesToStore = new HashMap<>();
		// Shared across all issues in this call, so a commit already found to be a merge is not
		// looked up in commitDescriptorIndex again.
		Set<CommitDescriptor> knownMergesCache = new HashSet<>();
		for (Map.Entry<MelnevoIssueId, FirstLastCommit> idAndCommit : idsAndCommits.entrySet()) {
			Set<CommitDescriptor> newCommitsForIssue = newIdsToCommits.getCollection(idAndCommit.getKey());
			FirstLastCommit existingFirstLast = idAndCommit.getValue();
			FirstLastCommit newFirstLastCommit = FirstLastCommit.extractFromList(newCommitsForIssue);
			// A null result means no first or last commit could be derived from the new commits.
			if (newFirstLastCommit == null) {
				// empty list of new commits => ignore
				continue;
			}
			if (existingFirstLast == null) {
				// no existing values => store first and last commits
				newValuesToStore.put(idAndCommit.getKey(), newFirstLastCommit);
			} else {
				Optional<FirstLastCommit> firstLastCommitToStore = determineFirstLastCommit(
						existingFirstLast, newFirstLastCommit, knownMergesCache, commitDescriptorIndex);
				firstLastCommitToStore
						.ifPresent(firstLastCommit -> newValuesToStore.put(idAndCommit.getKey(), firstLastCommit));
			}
		}
		// Only issues whose first or last commit changed are written. An empty map writes nothing.
		changeByIssueIndex.storeFirstAndLastCommitForIssues(newValuesToStore);
	}

	/**
	 * Returns the first and last commit to store, or an empty optional if the new commits neither start before nor end
	 * after the existing ones. If the new last commit is a merge commit, a commit with its timestamp on the branch of
	 * the existing last commit is used instead.
	 */
	private static Optional<FirstLastCommit> determineFirstLastCommit(FirstLastCommit existingFirstLast, FirstLastCommit newFirstLastCommit,
		    Set<CommitDescriptor> knownMergeCommits, CommitDescriptorIndex commitDescriptorIndex) throws StorageException {
		// The first commit uses a strict comparison, so an equal timestamp keeps the existing
		// first commit. The last commit uses >=, so an equal timestamp replaces it. Example:
		// existing 100..200 and new 150..200 keep first 100 and take the new last commit.
		boolean hasNewFirstCommit = newFirstLastCommit.firstCommit.getTimestamp() < existingFirstLast.firstCommit
				.getTimestamp();
		boolean hasNewLastCommit = newFirstLastCommit.lastCommit.getTimestamp() >= existingFirstLast.lastCommit
				.getTimestamp();
		if (!hasNewFirstCommit && !hasNewLastCommit) {
			return Optional.empty();
		}

		CommitDescriptor newFirstCommit = existingFirstLast.firstCommit;
		if (hasNewFirstCommit) {
			newFirstCommit = newFirstLastCommit.firstCommit;
		}

		CommitDescriptor newLastCommit = existingFirstLast.lastCommit;
		if (hasNewLastCommit) {
			newLastCommit = newFirstLastCommit.lastCommit;
			// if last is merge commit, use a "fake" commit instead
			if (knownMergeCommits.contains(newFirstLastCommit.lastCommit)
					|| commitDescriptorIndex.getCommit(newFirstLastCommit.lastCommit).isMergeCommit()) {
			    knownMergeCommits.add(newFirstLastCommit.lastCommit);
                // make new CommitDescriptor on branch of previous issue first->last commit but our new timestamp
			    newLastCommit = new CommitDescriptor(existingFirstLast.lastCommit.getBranchName(), newLastCommit.getTimestamp());
			}
		}
		return Optional.of(new FirstLastCommit(newFirstCommit, newLastCommit));
	}

	/** Applies a series of renamings on the issue id to remove prefixes, etc. */
	@Override
	protected String transform(String id) {
		// Compiled once. Later changes to issueIdCommitRenameRules are not picked up.
		if (compiledIssueIdCommitRenameRules == null) {
			compiledIssueIdCommitRenameRules = issueIdCommitRenameRules
					.mapFirst(renameRule -> Pattern.compile(renameRule));
		}
		// The rename rules run before super.transform, so the base transformation sees the renamed
		// ID.
		return super.transform(StringUtils.applyAllReplacements(id, compiledIssueIdCommitRenameRules));
	}

	/** Applies a series of renamings on the issue id to remove prefixes, etc. */
	private String transformInBranchName(String id) {
		if (compiledIssueIdBranchRenameRules == null) {
			compiledIssueIdBranchRenameRules = issueIdBranchRenameRules
					.mapFirst(renameRule -> Pattern.compile(renameRule));
		}
		return StringUtils.applyAllReplacements(id, compiledIssueIdBranchRenameRules);
	}

	@Override
	public SetMap<CommitDescriptor, String> processLogEntries(List<RepositoryLogEntryAggregate> logEntries)
			throws SolmeRioException {
		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();
		if (!StringUtils.isEmpty(issueInCommitPattern)) {
			// The commit pattern matches case-insensitively. The branch pattern below does not.
			commitsToIds.addAll(mapCommitsToIssueIds(logEntries,
					Pattern.compile(issueInCommitPattern, Pattern.CASE_INSENSITIVE)));
		}

		if (!StringUtils.isEmpty(issueInBranchPattern)) {
			commitsToIds.addAll(mapCommitsToIssueIdsUsingBranchName(logEntries, Pattern.compile(issueInBranchPattern)));
		}

		return commitsToIds;
	}

	/** Returns the possible issue IDs found in the branch names for each commit. */
	private SetMap<CommitDescriptor, String> mapCommitsToIssueIdsUsingBranchName(
			Collection<RepositoryLogEntryAggregate> logEntries, Pattern pattern) {
		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();
		for (RepositoryLogEntryAggregate entry : logEntries) {
			String branchName = entry.getCommit().getBranchName();
			// Commits without a branch name cannot yield branch-based IDs.
			if (StringUtils.isEmpty(branchName)) {
				continue;
			}

			Matcher matcher = pattern.matcher(branchName);
			// Every match in the branch name is used, and every captured group of each match
			// becomes an ID. These IDs get the branch rename rules only, not transform.
			while (matcher.find()) {
				List<String> capturedGroups = getCapturedGroups(matcher);
				for (String capturedGroup : capturedGroups) {
					commitsToIds.add(entry.getCommit(), transformInBranchName(capturedGroup));
				}
			}
		}
		return commitsToIds;
	}
}
