package org.solmerio.engine.index.run.scheduling;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.CommitChildrenIndex;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Stores a commit reported by a periodic trigger (e.g. a repository connector) in the commit index
 * and the commit children index. If the commit is already stored, e.g. reported by another
 * repository of the project, the parents of both are merged.
 */
public class CommitDescriptorMerger {

	/** The commit index. */
	private final CommitDescriptorIndex commitDescriptorIndex;

	/** The index of child commits. */
	private final CommitChildrenIndex commitChildrenIndex;

	/** The scheduling helper of the project; its lock guards the read-merge-write. */
	private final SchedulingHelper schedulingHelper;

	/** Constructor. */
	public CommitDescriptorMerger(CommitDescriptorIndex commitDescriptorIndex, CommitChildrenIndex commitChildrenIndex,
			SchedulingHelper schedulingHelper) {
		this.commitDescriptorIndex = commitDescriptorIndex;
		this.commitChildrenIndex = commitChildrenIndex;
		this.schedulingHelper = schedulingHelper;
	}

	/** Stores the commit, merging its parents with those of an already stored commit. */
	public void storeCommit(ParentedCommitDescriptor commit) throws StorageException {
		synchronized (schedulingHelper) {
			ParentedCommitDescriptor mergedCommit = merge(commitDescriptorIndex.getCommit(commit), commit);
			commitDescriptorIndex.insertCommit(mergedCommit);
			commitChildrenIndex.insertAsChildForParents(mergedCommit);
		}
	}

	/** Returns the commit with the parents of the stored commit followed by the new ones. */
	private static ParentedCommitDescriptor merge(ParentedCommitDescriptor storedCommit,
			ParentedCommitDescriptor commit) {
		if (storedCommit == null) {
			return commit;
		}
		List<CommitDescriptor> parents = new ArrayList<>();
		for (CommitDescriptor parent : storedCommit.getParentCommits()) {
			parents.add(new CommitDescriptor(parent));
		}
		for (CommitDescriptor parent : commit.getParentCommits()) {
			CommitDescriptor plainParent = new CommitDescriptor(parent);
			if (!parents.contains(plainParent)) {
				parents.add(plainParent);
			}
		}
		return new ParentedCommitDescriptor(commit, parents);
	}
}
