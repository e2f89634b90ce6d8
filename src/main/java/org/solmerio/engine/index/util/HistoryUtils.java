package org.solmerio.engine.index.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfo;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;

/** Helpers for the history kept in branched stores. */
public class HistoryUtils {

	/**
	 * Returns the commits a branched store holds for the given branch, oldest first. Each commit's
	 * parent is the previous commit of the branch in the store.
	 */
	public static List<ParentedCommitDescriptor> extractCommitDescriptorsFromRawBranchedStore(
			IBranchingLayer branchingLayer, String branchName) throws StorageException {
		List<BranchCommitInfo> commitInfos = new ArrayList<>(branchingLayer.getCommitInfosForBranch(branchName));
		commitInfos.sort(Comparator.comparingLong(BranchCommitInfo::getTimestamp));
		List<ParentedCommitDescriptor> commits = new ArrayList<>();
		CommitDescriptor previous = null;
		for (BranchCommitInfo commitInfo : commitInfos) {
			CommitDescriptor commit = new CommitDescriptor(commitInfo.getBranchName(), commitInfo.getTimestamp());
			commits.add(new ParentedCommitDescriptor(commit, previous == null ? List.of() : List.of(previous)));
			previous = commit;
		}
		return commits;
	}
}
