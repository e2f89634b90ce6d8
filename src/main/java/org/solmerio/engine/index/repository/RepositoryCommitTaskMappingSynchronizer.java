/*
 * Extracts task IDs from commit messages and stores them per commit in the task mapping index. The
 * inherited execute passes filtered log entries to processLogEntries and calls storeMapping only
 * when the resulting mapping is non-empty.
 */
package org.solmerio.engine.index.repository;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * This class extends {@link RepositoryCommitMappingSynchronizerBase} and extracts task IDs from commit messages.
 */
public class RepositoryCommitTaskMappingSynchronizer extends RepositoryCommitMappingSynchronizerBase {

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private RepositoryCommitTaskMappingIndex changeByTaskIndex;

	/** Regex capturing the task id. */
	private static final Pattern TASK_REGEX = Pattern.compile("TS#[ :]*(\\d+)");

	@Override
	protected void storeMapping(SetMap<CommitDescriptor, String> commitsToIds) throws StorageException {
		changeByTaskIndex.addValues(commitsToIds);
	}

	@Override
	protected SetMap<CommitDescriptor, String> processLogEntries(List<RepositoryLogEntryAggregate> logEntries) throws SolmeRioException {
		// The single capturing group keeps mapCommitsToIssueIds from throwing; a message "fix TS#:
		// 42" yields the ID "42", and each further match in the same message adds another ID.
		return mapCommitsToIssueIds(logEntries, TASK_REGEX);
	}
}
