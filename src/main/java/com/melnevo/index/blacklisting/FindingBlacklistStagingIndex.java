package com.melnevo.index.blacklisting;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Historized index in which each blacklisting request is staged as a commit holding its
 * {@link FindingBlacklistCommit}, until the {@link FindingBlacklistChangeRetriever} applies it.
 */
@Index(name = FindingBlacklistStagingIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.NO_ROLLBACK }, valueClasses = FindingBlacklistCommit.class)
public class FindingBlacklistStagingIndex extends IndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "finding-blacklist-staging";

	/** Key of the commit info. */
	private static final String COMMIT_INFO_KEY = "commit-info";

	/** Constructor. */
	public FindingBlacklistStagingIndex(IStore store) {
		super(store);
	}

	/** Stores the blacklist commit at the commit the index is opened at. */
	public void setCommitInfo(FindingBlacklistCommit commit) throws StorageException {
		store.putWithString(COMMIT_INFO_KEY, StorageUtils.serialize(commit));
	}

	/** Returns the blacklist commit at the commit the index is opened at. */
	public @Nullable FindingBlacklistCommit getCommitInfo() throws StorageException {
		return StorageUtils.deserialize(store.getWithString(COMMIT_INFO_KEY));
	}

	/** Loads the blacklist commits of all staged commits of the branching layer, oldest first. */
	public static List<FindingBlacklistCommit> loadCommits(IBranchingLayer branchingLayer)
			throws StorageException {
		List<FindingBlacklistCommit> commits = new ArrayList<>();
		for (BranchCommitInfo commitInfo : branchingLayer.getCommitInfos()) {
			IStore commitStore = branchingLayer.openStore(
					HistoryAccessOption.readTimestamp(commitInfo.getBranchName(), commitInfo.getTimestamp()));
			FindingBlacklistCommit commit = new FindingBlacklistStagingIndex(commitStore).getCommitInfo();
			// a commit reads the infos of its ancestors too, so only its own counts
			if (commit != null && commit.getCommit()
					.equals(new CommitDescriptor(commitInfo.getBranchName(), commitInfo.getTimestamp()))) {
				commits.add(commit);
			}
		}
		commits.sort(Comparator.comparing(FindingBlacklistCommit::getCommit));
		return commits;
	}
}
