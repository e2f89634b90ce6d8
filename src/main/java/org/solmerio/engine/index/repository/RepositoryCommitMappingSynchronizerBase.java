package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.AnalysisStepBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Base class for {@link AnalysisStepBase analysis steps} that synchronize a {@link RepositoryCommitMappingIndexBase}
 * with commits by extracting a given regex. */
public abstract class RepositoryCommitMappingSynchronizerBase extends AnalysisStepBase {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta delta;

	/**
	 * This method processes all relevant {@link RepositoryLogEntryAggregate}s and maps them to IDs.
	 * @param logEntries The relevant {@link RepositoryLogEntryAggregate}.
	 * @return The mapping from {@link CommitDescriptor} to IDs.
	 */
	protected abstract SetMap<CommitDescriptor, String> processLogEntries(List<RepositoryLogEntryAggregate> logEntries) throws SolmeRioException;

	/** Maps the relevant log entries of the delta to IDs and stores the resulting mapping. */
	@Override
	public void execute() throws SolmeRioException {
		// Returns early on an empty delta, so processLogEntries never sees an empty list and
		// storeMapping never gets an empty mapping.
		List<RepositoryLogEntryAggregate> logEntries = getRelevantLogEntries();
		if (!logEntries.isEmpty()) {
			var commitsToIds = processLogEntries(logEntries);
			if (!commitsToIds.isEmpty()) {
				storeMapping(commitsToIds);
			}
		}
	}

	/** Returns the log entries for the commits of the delta. Filters out entries of pre-commit branches. */
	private @NonNull List<RepositoryLogEntryAggregate> getRelevantLogEntries() throws StorageException {
		// Pre-commit branches are dropped before the log index is read. If nothing is left, the
		// index lookup is skipped.
		var commits = CommitAssociationIndexBase.deltaToCommits(delta).stream()
				.filter(commit -> !PreCommitUtils.isPrecommitBranch(commit.getBranchName())).toList();
		if (commits.isEmpty()) {
			return List.of();
		}
		// Null entries must be removed first, because shouldBeMappedToIds dereferences revision
		// and author without a null check.
		return repositoryLogIndex.getEntries(commits).stream().filter(Objects::nonNull)
				.filter(RepositoryCommitMappingSynchronizerBase::shouldBeMappedToIds).toList();
	}

	/**
	 * Check whether the log entry should be mapped to IDs. Entries are filtered out if
	 * <ul>
	 * <li> their revision starts with "EA:"
	 * <li> their author is "Melnevo import"
	 * </ul>
	 */
	private static boolean shouldBeMappedToIds(RepositoryLogEntryAggregate entry) {
		// Excludes entries whose revision has the "EA:" prefix and entries by the fixed import
		// author. The comparison is exact and case-sensitive.
		return !entry.getRevision().startsWith("EA:") && !entry.getAuthor().equals("Melnevo import");
	}

	/** Map the relevant {@link CommitDescriptor}s to the IDs that could be extracted from it. */
	protected SetMap<CommitDescriptor, String> mapCommitsToIssueIds(Collection<RepositoryLogEntryAggregate> logEntries, Pattern pattern)
			throws SolmeRioException {
		SetMap<CommitDescriptor, String> commitsToIds = new SetMap<>();
		// An empty pattern yields an empty mapping before any message is read, so the
		// capturing-group check below is never reached.
		if (pattern.pattern().isEmpty()) {
			return commitsToIds;
		}

		for (RepositoryLogEntryAggregate entry : logEntries) {
			String message = entry.getMessage();
			if (StringUtils.isEmpty(message)) {
				continue;
			}
			Matcher matcher = pattern.matcher(message);
			// Checked only once a non-empty message exists. A pattern without groups therefore
			// passes silently when every message is empty.
			if (matcher.groupCount() == 0) {
				throw new SolmeRioException("Pattern has no capturing group!");
			}
			// One message may match several times, and each match may contribute several groups.
			// All resulting IDs are added for the same commit.
			while (matcher.find()) {
				for (String id : getCapturedGroups(matcher)) {
					commitsToIds.add(entry.getCommit(), transform(id));
				}
			}
		}
		return commitsToIds;
	}

	/** Get all capturing groups in the given matcher */
	protected static List<String> getCapturedGroups(Matcher matcher) {
		List<String> capturedGroups = new ArrayList<>();
		// Starts at 1 because group 0 is the whole match. Groups that did not take part in the
		// match return null and are skipped. For example, "(A)|(B)" matching "B" yields ["B"].
		for (int i = 1; i <= matcher.groupCount(); i++) {
			String id = matcher.group(i);
			if (id != null) {
				capturedGroups.add(id);
			}
		}
		return capturedGroups;
	}

	/** Stores the given mapping from commits to IDs. */
	protected abstract void storeMapping(SetMap<CommitDescriptor, String> commitsToIds) throws StorageException;

	/** Transformation to apply to identifiers */
	protected String transform(String id) {
		// Upper-cases IDs, so "ab-1" and "AB-1" are stored as the same ID. Subclasses may override
		// this.
		return id.toUpperCase();
	}
}
