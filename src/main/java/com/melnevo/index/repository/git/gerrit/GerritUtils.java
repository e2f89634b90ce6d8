package com.melnevo.index.repository.git.gerrit;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Utilities for Gerrit changes analyzed as branches. */
public class GerritUtils {

	/** The prefix of the refs of Gerrit's patch sets, under which they are analyzed as branches. */
	public static final String GERRIT_CHANGE_REF_PREFIX = "refs/changes/";

	private GerritUtils() {
		// utility class
	}

	/** Whether the branch holds a Gerrit change (patch set). */
	public static boolean isGerritBranch(String branchName) {
		return branchName != null && branchName.startsWith(GERRIT_CHANGE_REF_PREFIX);
	}

	/**
	 * Returns the newest of the commits (given oldest first) that is a commit of the repository, i.e. has a log entry;
	 * empty if none has.
	 */
	public static Optional<ParentedCommitDescriptor> getLastRealCommitOnBranch(List<ParentedCommitDescriptor> commits,
			RepositoryLogIndex repositoryLogIndex) throws StorageException {
		for (int i = commits.size() - 1; i >= 0; i--) {
			if (repositoryLogIndex.getEntry(commits.get(i)) != null) {
				return Optional.of(commits.get(i));
			}
		}
		return Optional.empty();
	}
}
