package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A {@link CommitDescriptor} together with the descriptors of its parent commits. The first parent
 * is the one on the same line of history (for merges, the branch merged into).
 */
@IndexValueClass(containedInBackup = true)
public class ParentedCommitDescriptor extends CommitDescriptor {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** The parent commits. */
	@JsonProperty("parentCommits")
	private final List<CommitDescriptor> parentCommits;

	/** Constructor. */
	public ParentedCommitDescriptor(CommitDescriptor commit, List<CommitDescriptor> parentCommits) {
		super(commit);
		this.parentCommits = new ArrayList<>(parentCommits);
	}

	/** Constructor for JSON. */
	@JsonCreator
	protected ParentedCommitDescriptor(@JsonProperty("branchName") String branchName,
			@JsonProperty("timestamp") long timestamp,
			@JsonProperty("parentCommits") List<CommitDescriptor> parentCommits) {
		this(new CommitDescriptor(branchName, timestamp), parentCommits == null ? List.of() : parentCommits);
	}

	/**
	 * Returns a plain {@link ParentedCommitDescriptor} with the same commit and parents, where
	 * commit and parents are plain descriptors without the data of subclasses.
	 */
	public static ParentedCommitDescriptor cleanCopyOf(ParentedCommitDescriptor commit) {
		List<CommitDescriptor> parents = new ArrayList<>();
		for (CommitDescriptor parent : commit.parentCommits) {
			parents.add(new CommitDescriptor(parent));
		}
		return new ParentedCommitDescriptor(new CommitDescriptor(commit), parents);
	}

	/** @see #parentCommits */
	public UnmodifiableList<CommitDescriptor> getParentCommits() {
		return CollectionUtils.asUnmodifiable(parentCommits);
	}

	/** Returns whether the commit has more than one parent. */
	@JsonIgnore
	public boolean isMergeCommit() {
		return parentCommits.size() > 1;
	}

	/** Returns whether the commit has no parents, i.e. starts its history. */
	@JsonIgnore
	public boolean isStartCommit() {
		return parentCommits.isEmpty();
	}

	/** Returns the first parent or null if the commit has no parents. */
	@JsonIgnore
	public CommitDescriptor getFirstParentCommit() {
		if (parentCommits.isEmpty()) {
			return null;
		}
		return parentCommits.get(0);
	}
}
