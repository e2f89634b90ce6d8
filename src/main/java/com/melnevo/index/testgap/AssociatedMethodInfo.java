package com.melnevo.index.testgap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/** A {@link MethodInfo} with the uniform path of its file and the commit at which it was written. */
public class AssociatedMethodInfo extends MethodInfoBase {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The method info. */
	private final MethodInfo methodInfo;

	/** The commit at which the info was written last. */
	private final CommitDescriptor lastInfoUpdateCommit;

	/** Constructor; the commit is the one of the info, else a commit at its last change on the branch. */
	public AssociatedMethodInfo(String uniformPath, MethodInfo methodInfo, String branchName) {
		super(uniformPath, methodInfo.getRegion());
		this.methodInfo = methodInfo;
		this.lastInfoUpdateCommit = Objects.requireNonNullElseGet(methodInfo.getLastInfoUpdateCommit(),
				() -> new CommitDescriptor(branchName, methodInfo.getLastChangedTimestamp()));
	}

	/** Returns this info. */
	@Override
	public AssociatedMethodInfo getMethodInfo() {
		return this;
	}

	/** Returns the name of the method. */
	public String getMethodName() {
		return methodInfo.getMethodName();
	}

	/** Returns the timestamp of the latest change of the method. */
	public long getLastChangedTimestamp() {
		return methodInfo.getLastChangedTimestamp();
	}

	/** @see #lastInfoUpdateCommit */
	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	/** Returns the commits of the predecessors, dummy commits included. */
	public List<CommitDescriptor> extractPredecessorCommits() {
		return methodInfo.getPredecessors().extractFirstList();
	}

	/** Returns whether the method has no real predecessor on the branch of its last info update. */
	public boolean hasNoPredecessorOnCurrentBranch() {
		PairList<CommitDescriptor, String> predecessors = methodInfo.getPredecessors();
		for (int i = 0; i < predecessors.size(); i++) {
			if (!MethodInfo.isDummyCommit(predecessors.getFirst(i))) {
				return false;
			}
		}
		return true;
	}

	/** Returns the real predecessor on the branch, with its key, or null if there is none. */
	public Pair<CommitDescriptor, String> extractPredecessorInBranch(String branchName) {
		PairList<CommitDescriptor, String> predecessors = methodInfo.getPredecessors();
		for (int i = 0; i < predecessors.size(); i++) {
			CommitDescriptor commit = predecessors.getFirst(i);
			if (!MethodInfo.isDummyCommit(commit) && Objects.equals(branchName, commit.getBranchName())) {
				return new Pair<>(commit, predecessors.getSecond(i));
			}
		}
		return null;
	}

	/** Loads the infos of the real predecessors, in their order; those no longer found are left out. */
	public List<AssociatedMethodInfo> calculatePredecessors(ProjectStorageSystem storageSystem)
			throws StorageException {
		List<AssociatedMethodInfo> result = new ArrayList<>();
		PairList<CommitDescriptor, String> predecessors = methodInfo.getPredecessors();
		for (int i = 0; i < predecessors.size(); i++) {
			CommitDescriptor commit = predecessors.getFirst(i);
			if (MethodInfo.isDummyCommit(commit)) {
				continue;
			}
			String key = predecessors.getSecond(i);
			MethodInfoIndex index = storageSystem.openProjectIndex(MethodInfoIndex.class,
					HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
			AssociatedMethodInfo predecessor = index.getAssociatedMethodInfoWithCrossAnnotationInfoLoaded(
					MethodInfoIndex.getUniformPathFromKey(key), MethodInfoIndex.getRegion(key));
			if (predecessor != null) {
				result.add(predecessor);
			}
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		return other instanceof AssociatedMethodInfo that && getKey().equals(that.getKey())
				&& lastInfoUpdateCommit.equals(that.lastInfoUpdateCommit);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(getKey(), lastInfoUpdateCommit);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getMethodName() + " at " + getLocation() + " (" + lastInfoUpdateCommit + ")";
	}
}
