package org.solmerio.engine.index.repository;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;

/**
 * The result of {@link MergeBaseResolver}: the merge base of a source and a target commit (their newest common
 * ancestor), the commits of the source side since the merge base, and the point where the source branch was forked.
 */
public class MergeBaseInfo implements Serializable {

	/** Serialization version. */
	private static final long serialVersionUID = 1L;

	/** The newest common ancestor. */
	private final CommitDescriptor mergeBase;

	/** The commits reachable from the source but not from the target, newest first (including the source). */
	private final List<CommitDescriptor> ancestorsOfSource;

	/** The commit the source branch was forked from (may be null). */
	private final @Nullable CommitDescriptor branchPoint;

	/** Constructor. */
	public MergeBaseInfo(CommitDescriptor mergeBase, List<CommitDescriptor> ancestorsOfSource,
			@Nullable CommitDescriptor branchPoint) {
		this.mergeBase = mergeBase;
		this.ancestorsOfSource = new ArrayList<>(ancestorsOfSource);
		this.branchPoint = branchPoint;
	}

	/** Returns the newest common ancestor of source and target. */
	public CommitDescriptor getMergeBase() {
		return mergeBase;
	}

	/** Returns the commits reachable from the source but not from the target, newest first. */
	public List<CommitDescriptor> getAncestorsOfSource() {
		return ancestorsOfSource;
	}

	/** Returns the commit the source branch was forked from, if known. */
	public Optional<CommitDescriptor> getBranchPoint() {
		return Optional.ofNullable(branchPoint);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Merge base " + mergeBase + ", branch point " + branchPoint + ", source commits " + ancestorsOfSource;
	}
}
