package com.melnevo.index.precommit;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stages the pre-commit uploads: on each pre-commit branch, at the time of an upload, the
 * {@link PreCommitUploadCommit}, which the {@link PreCommitUploadChangeRetriever} turns into a commit of that branch.
 * The services roll a pre-commit branch of this index back themselves when they discard it, before they stage the
 * next upload, so the rollback job of the branch keeps it.
 */
@Index(name = PreCommitUploadStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.NO_ROLLBACK }, valueClasses = PreCommitUploadCommit.class)
public class PreCommitUploadStagingIndex extends SerializationBasedValueIndex<PreCommitUploadCommit>
		implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "pre-commit-staging";

	/** The key of the staged commit. */
	private static final String COMMIT_INFO_KEY = "commit-info";

	/** Constructor. */
	public PreCommitUploadStagingIndex(IStore store) {
		super(store);
	}

	/** Returns the staged upload (as read at the time the index was opened for), or null. */
	public @Nullable PreCommitUploadCommit getCommitInfo() throws StorageException {
		return getValue(COMMIT_INFO_KEY);
	}

	/** Stages the upload. */
	public void setCommitInfo(PreCommitUploadCommit commitInfo) throws StorageException {
		setValue(COMMIT_INFO_KEY, commitInfo);
	}
}
