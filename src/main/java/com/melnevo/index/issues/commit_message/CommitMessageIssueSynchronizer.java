package com.melnevo.index.issues.commit_message;

import com.melnevo.index.issues.IssueIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.repository.FirstLastCommit;
import org.solmerio.engine.index.repository.RepositoryCommitIssueMappingSynchronizer;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Maps the commits to the issues that their messages name (see {@link RepositoryCommitIssueMappingSynchronizer}) and
 * keeps these issues in the issue indexes: an issue is created at its first commit, with that commit's author and
 * message, and updated at its last.
 */
public class CommitMessageIssueSynchronizer extends RepositoryCommitIssueMappingSynchronizer {

	/** The current state of the issues. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueIndex issueIndex;

	/** The issues as the issue queries read them. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private IssueHistoryIndex issueHistoryIndex;

	/** The log entries of the processed commits. */
	private final Map<CommitDescriptor, RepositoryLogEntryAggregate> logEntriesByCommit = new HashMap<>();

	/** {@inheritDoc} */
	@Override
	public SetMap<CommitDescriptor, String> processLogEntries(List<RepositoryLogEntryAggregate> logEntries)
			throws SolmeRioException {
		for (RepositoryLogEntryAggregate entry : logEntries) {
			logEntriesByCommit.put(entry.getCommit(), entry);
		}
		return super.processLogEntries(logEntries);
	}

	/** {@inheritDoc} */
	@Override
	protected void storeMapping(SetMap<CommitDescriptor, String> newCommitsToIds) throws StorageException {
		super.storeMapping(newCommitsToIds);
		List<MelnevoIssue> issues = new ArrayList<>();
		for (Map.Entry<String, Set<CommitDescriptor>> idAndCommits : newCommitsToIds.invert().entrySet()) {
			MelnevoIssueId id = new MelnevoIssueId(getConnectorId(), idAndCommits.getKey());
			FirstLastCommit firstLast = FirstLastCommit.extractFromList(idAndCommits.getValue());
			MelnevoIssue issue = issueIndex.getIssue(id);
			if (issue == null) {
				RepositoryLogEntryAggregate first = logEntriesByCommit.get(firstLast.firstCommit);
				issue = new MelnevoIssue(id, first.getMessage(), null, first.getAuthor(), null,
						firstLast.firstCommit.getTimestamp(), firstLast.lastCommit.getTimestamp(), null, false, null,
						List.of(), List.of(), (String) null);
			} else if (firstLast.lastCommit.getTimestamp() > issue.getUpdated()) {
				issue.setUpdated(firstLast.lastCommit.getTimestamp());
			}
			issues.add(issue);
			issueHistoryIndex.storeIssue(issue);
		}
		issueIndex.setIssues(issues);
	}
}
