package com.melnevo.index.precommit;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.annotations.BranchingLayerAccess;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.step.PeriodicAnalysisStepBase;
import org.solmerio.engine.index.repository.IPreAnnouncingAnalysisStep;
import org.solmerio.engine.index.repository.PreCommitUtils;
import org.solmerio.engine.index.repository.RepositoryChangeEntry;
import org.solmerio.engine.index.repository.RepositoryChangeIndex;
import org.solmerio.engine.index.repository.RepositoryChangeRetrieverBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.index.shared.RichCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * Change retriever that turns the uploads staged in the {@link PreCommitUploadStagingIndex} into commits of the
 * pre-commit branches. It is started by name ({@link PreCommitUtils#PRE_COMMIT_UPLOAD_CHANGE_RETRIEVER_TRIGGER_NAME})
 * when an upload is staged: without a commit, it hints at the staged uploads that are no commits yet; with one, it
 * records the upload's changed files and returns the commit with the upload's parent, whose files the
 * {@link PreCommitUploadContentUpdater} then stores.
 */
public class PreCommitUploadChangeRetriever extends PeriodicAnalysisStepBase implements IPreAnnouncingAnalysisStep {

	/** The staged uploads. */
	@BranchingLayerAccess(PreCommitUploadStagingIndex.class)
	private IBranchingLayer stagingLayer;

	/** The commits known to the project. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private CommitDescriptorIndex commitDescriptorIndex;

	/** The changed files of the pre-commit commits. */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "single-repositorychanges")
	private RepositoryChangeIndex changeIndex;

	/** {@inheritDoc} */
	@Override
	protected CommitDescriptor executeAndReturnCommitResult() throws StorageException {
		if (getSchedulingCommit() == null) {
			return hintAtNewUploads();
		}
		CommitDescriptor commit = new CommitDescriptor(getSchedulingCommit());
		PreCommitUploadCommit upload = readUpload(stagingLayer, commit);
		if (upload == null) {
			return null;
		}
		List<RepositoryChangeEntry> entries = new ArrayList<>();
		String revision = commit.toServiceCallFormat();
		addEntries(entries, upload.getNewFiles().extractFirstList(), revision, ERepositoryChangeType.ADD, commit);
		addEntries(entries, upload.getChangedFiles().extractFirstList(), revision, ERepositoryChangeType.EDIT, commit);
		addEntries(entries, upload.getDeletedFiles(), revision, ERepositoryChangeType.DELETE, commit);
		if (entries.isEmpty()) {
			entries.add(new RepositoryChangeEntry(RepositoryChangeRetrieverBase.EMPTY_CHANGES_DUMMY_PATH, revision,
					ERepositoryChangeType.ADD, commit));
		}
		changeIndex.addChangedFiles(entries);
		return new ParentedCommitDescriptor(commit, List.of(upload.getParentCommit()));
	}

	/** Returns the hints at the staged uploads that are no commits yet, or null if there is none. */
	private CommitDescriptor hintAtNewUploads() throws StorageException {
		List<CommitDescriptor> hints = new ArrayList<>();
		for (BranchCommitInfo info : stagingLayer.getCommitInfos()) {
			CommitDescriptor commit = new CommitDescriptor(info.getBranchName(), info.getTimestamp());
			if (readUpload(stagingLayer, commit) != null && commitDescriptorIndex.getCommit(commit) == null) {
				hints.add(commit);
			}
		}
		if (hints.isEmpty()) {
			return null;
		}
		return RichCommitDescriptor.createHintsOnlyDescriptor(hints, List.of());
	}

	/** Returns the upload staged at exactly the given commit, or null. */
	/* package */ static PreCommitUploadCommit readUpload(IBranchingLayer stagingLayer, CommitDescriptor commit)
			throws StorageException {
		PreCommitUploadCommit upload = new PreCommitUploadStagingIndex(stagingLayer
				.openStore(HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp())))
				.getCommitInfo();
		if (upload == null || !upload.getCommit().equals(commit)) {
			return null;
		}
		return upload;
	}

	/** Adds an entry of the given change for each path. */
	private static void addEntries(List<RepositoryChangeEntry> entries, Iterable<String> paths, String revision,
			ERepositoryChangeType changeType, CommitDescriptor commit) {
		for (String path : paths) {
			entries.add(new RepositoryChangeEntry(path, revision, changeType, commit));
		}
	}
}
