package com.melnevo.index.testgap;

import java.io.Serializable;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** A method of a file as the test gap analysis tracks it: its region, name and the time of its latest change. */
public class MethodInfo implements Serializable {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** The region of the method in its file. */
	private final OffsetBasedRegion region;

	/** The name of the method. */
	private final String methodName;

	/** The timestamp of the latest change of the method. */
	private final long lastChangedTimestamp;

	/** The timestamp of the dummy commit that stands for "no real predecessor" of an added method. */
	private static final long DUMMY_COMMIT_TIMESTAMP = -1;

	/** The commit at which this info was written last; null if unknown. */
	private final CommitDescriptor lastInfoUpdateCommit;

	/** The commits and method keys of the method's predecessors (see {@link MethodInfoIndex#makeKeyFromPathAndRegion}). */
	private final PairList<CommitDescriptor, String> predecessors;

	/** The digest of the method's code, which tells a change of the method from a move; null if unknown. */
	private final String contentDigest;

	/** Constructor. */
	public MethodInfo(OffsetBasedRegion region, String methodName, long lastChangedTimestamp) {
		this(region, methodName, lastChangedTimestamp, null, new PairList<>());
	}

	/** Constructor. */
	public MethodInfo(OffsetBasedRegion region, String methodName, long lastChangedTimestamp,
			CommitDescriptor lastInfoUpdateCommit, PairList<CommitDescriptor, String> predecessors) {
		this(region, methodName, lastChangedTimestamp, lastInfoUpdateCommit, predecessors, null);
	}

	/** Constructor. */
	public MethodInfo(OffsetBasedRegion region, String methodName, long lastChangedTimestamp,
			CommitDescriptor lastInfoUpdateCommit, PairList<CommitDescriptor, String> predecessors,
			String contentDigest) {
		this.region = region;
		this.methodName = methodName;
		this.lastChangedTimestamp = lastChangedTimestamp;
		this.lastInfoUpdateCommit = lastInfoUpdateCommit;
		this.predecessors = predecessors;
		this.contentDigest = contentDigest;
	}

	/** Returns the dummy commit on the branch, the predecessor commit of a method without a real predecessor. */
	public static CommitDescriptor createDummyCommit(String branchName) {
		return new CommitDescriptor(branchName, DUMMY_COMMIT_TIMESTAMP);
	}

	/** Returns whether the commit is a dummy commit (see {@link #createDummyCommit(String)}). */
	public static boolean isDummyCommit(CommitDescriptor commit) {
		return commit.getTimestamp() == DUMMY_COMMIT_TIMESTAMP;
	}

	/** @see #lastInfoUpdateCommit */
	public CommitDescriptor getLastInfoUpdateCommit() {
		return lastInfoUpdateCommit;
	}

	/** @see #predecessors */
	public PairList<CommitDescriptor, String> getPredecessors() {
		if (predecessors == null) {
			return new PairList<>();
		}
		return predecessors;
	}

	/** @see #region */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** @see #methodName */
	public String getMethodName() {
		return methodName;
	}

	/** @see #contentDigest */
	public String getContentDigest() {
		return contentDigest;
	}

	/** @see #lastChangedTimestamp */
	public long getLastChangedTimestamp() {
		return lastChangedTimestamp;
	}
}
