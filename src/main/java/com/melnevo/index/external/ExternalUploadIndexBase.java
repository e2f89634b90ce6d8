package com.melnevo.index.external;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class of the historized indexes that hold external uploads. Each upload commit stores an
 * {@link ExternalAnalysisCommitInfo} under a reserved key besides its data.
 */
public abstract class ExternalUploadIndexBase extends IndexBase {

	/** Key of the commit info; starts with a zero byte so no uniform path clashes with it. */
	private static final String COMMIT_INFO_KEY = "\u0000commit-info";

	/** Constructor. */
	protected ExternalUploadIndexBase(IStore store) {
		super(store);
	}

	/** Returns the commit info of the commit the store is opened at. */
	public @Nullable ExternalAnalysisCommitInfo getCommitInfo() throws StorageException {
		return StorageUtils.deserialize(store.getWithString(COMMIT_INFO_KEY));
	}

	/** Stores the commit info of the commit the store is opened at. */
	public void setCommitInfo(ExternalAnalysisCommitInfo commitInfo) throws StorageException {
		store.putWithString(COMMIT_INFO_KEY, StorageUtils.serialize(commitInfo));
	}

	/** Returns whether the key is the reserved commit info key. */
	protected static boolean isCommitInfoKey(String key) {
		return COMMIT_INFO_KEY.equals(key);
	}

	/** Loads the commit infos of all upload commits of the branching layer (in a mutable list). */
	public static List<ExternalAnalysisCommitInfo> loadCommitInfos(IBranchingLayer branchingLayer)
			throws StorageException {
		List<ExternalAnalysisCommitInfo> result = new ArrayList<>();
		for (BranchCommitInfo commit : branchingLayer.getCommitInfos()) {
			IStore commitStore = branchingLayer
					.openStore(HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			byte[] value = commitStore.get(COMMIT_INFO_KEY.getBytes(StandardCharsets.UTF_8));
			if (value == null) {
				continue;
			}
			ExternalAnalysisCommitInfo commitInfo = StorageUtils.deserialize(value);
			// a commit without info of its own sees the info of an earlier upload
			if (commitInfo.getCommit().equals(new CommitDescriptor(commit.getBranchName(), commit.getTimestamp()))) {
				result.add(commitInfo);
			}
		}
		return result;
	}
}
