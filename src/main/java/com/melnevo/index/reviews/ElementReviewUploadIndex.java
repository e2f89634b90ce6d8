package com.melnevo.index.reviews;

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
 * Historized index in which each uploaded review status is staged as a commit holding its
 * {@link ElementReviewCommit}, until the {@link ElementReviewChangeRetriever} applies it.
 */
@Index(name = ElementReviewUploadIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.NO_ROLLBACK }, valueClasses = ElementReviewCommit.class)
public class ElementReviewUploadIndex extends IndexBase implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "element-review-uploads";

	/** Key of the commit info. */
	private static final String COMMIT_INFO_KEY = "commit-info";

	/** Constructor. */
	public ElementReviewUploadIndex(IStore store) {
		super(store);
	}

	/** Stores the review upload at the commit the index is opened at. */
	public void setCommitInfo(ElementReviewCommit commit) throws StorageException {
		store.putWithString(COMMIT_INFO_KEY, StorageUtils.serialize(commit));
	}

	/** Returns the review upload at the commit the index is opened at. */
	public @Nullable ElementReviewCommit getCommitInfo() throws StorageException {
		return StorageUtils.deserialize(store.getWithString(COMMIT_INFO_KEY));
	}

	/** Loads the review uploads of all staged commits of the branching layer, oldest first. */
	public static List<ElementReviewCommit> loadCommits(IBranchingLayer branchingLayer) throws StorageException {
		List<ElementReviewCommit> commits = new ArrayList<>();
		for (BranchCommitInfo commitInfo : branchingLayer.getCommitInfos()) {
			IStore commitStore = branchingLayer.openStore(
					HistoryAccessOption.readTimestamp(commitInfo.getBranchName(), commitInfo.getTimestamp()));
			ElementReviewCommit commit = new ElementReviewUploadIndex(commitStore).getCommitInfo();
			// a commit reads the infos of its ancestors too, so only its own counts
			if (commit != null && commit.getCommit()
					.equals(new CommitDescriptor(commitInfo.getBranchName(), commitInfo.getTimestamp()))) {
				commits.add(commit);
			}
		}
		commits.sort(Comparator.comparing(ElementReviewCommit::getCommit));
		return commits;
	}
}
