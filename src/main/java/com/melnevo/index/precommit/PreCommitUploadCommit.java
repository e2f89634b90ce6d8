package com.melnevo.index.precommit;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * A pre-commit upload staged as a commit on the user's pre-commit branch: the files new, changed and deleted
 * compared to the parent commit, whose analysis results the pre-commit branch starts from.
 */
public class PreCommitUploadCommit implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The commit on the pre-commit branch (taken at the time of the upload). */
	private final CommitDescriptor commit;

	/** The parent commit. */
	private final CommitDescriptor parentCommit;

	/** The new files with their content. */
	private final PairList<String, String> newFiles;

	/** The changed files with their new content. */
	private final PairList<String, String> changedFiles;

	/** The deleted files. */
	private final Set<String> deletedFiles;

	/** Constructor. */
	public PreCommitUploadCommit(String preCommitBranchName, CommitDescriptor parentCommit,
			PairList<String, String> newFiles, PairList<String, String> changedFiles, Set<String> deletedFiles) {
		long timestamp = Math.max(DateTimeUtils.now().toEpochMilli(), parentCommit.getTimestamp() + 1);
		this.commit = new CommitDescriptor(preCommitBranchName, timestamp);
		this.parentCommit = parentCommit;
		this.newFiles = newFiles;
		this.changedFiles = changedFiles;
		this.deletedFiles = new HashSet<>(deletedFiles);
	}

	/** @see #commit */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the timestamp of the commit. */
	public long getTimestamp() {
		return commit.getTimestamp();
	}

	/** Returns the user who uploaded (from the name of the pre-commit branch). */
	public String getUsername() {
		return PreCommitUtils.extractPreCommitUserName(commit.getBranchName());
	}

	/** @see #parentCommit */
	public CommitDescriptor getParentCommit() {
		return parentCommit;
	}

	/** @see #newFiles */
	public PairList<String, String> getNewFiles() {
		return newFiles;
	}

	/** @see #changedFiles */
	public PairList<String, String> getChangedFiles() {
		return changedFiles;
	}

	/** @see #deletedFiles */
	public Set<String> getDeletedFiles() {
		return deletedFiles;
	}

	/** Whether the upload changes nothing. */
	public boolean isEmpty() {
		return newFiles.isEmpty() && changedFiles.isEmpty() && deletedFiles.isEmpty();
	}
}
