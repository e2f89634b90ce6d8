package org.solmerio.engine.index.shared;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * {@link CommitDescriptor} representing work done after the revision has
 * finished. As such, it contains some extra information about what was
 * originally intended to be re-analyzed.
 *
 */
@IndexValueClass(containedInBackup = true)
public class PostRevisionCommitDescriptor extends CommitDescriptor {

	/** Version for serialization. */
	private static final long serialVersionUID = 1;

	/** Post revision trigger hints. */
	private final List<CommitDescriptor> postRevisionTriggerHints;

	/** Constructor. */
	public PostRevisionCommitDescriptor(List<CommitDescriptor> postRevisionTriggerHints) {
		// Every instance gets the same fixed unbranched base descriptor. What to re-analyze is
		// carried only by the hints.
		super(CommitDescriptor.createUnbranchedDescriptor(0L));
		// The list is copied so the caller's later changes do not alter the pending hints.
		this.postRevisionTriggerHints = new ArrayList<>(postRevisionTriggerHints);
	}

	/** Returns the post revision trigger hints. */
	public UnmodifiableList<CommitDescriptor> getPostRevisionTriggerHints() {
		return CollectionUtils.asUnmodifiable(postRevisionTriggerHints);
	}

	/**
	 * Returns whether the given descriptor is a
	 * {@link PostRevisionCommitDescriptor} with pending {@link #postRevisionTriggerHints}.
	 */
	public static boolean isReschedulePostRevisionTriggers(CommitDescriptor descriptor) {
		// An empty hint list yields false, just like any other descriptor type.
		return descriptor instanceof PostRevisionCommitDescriptor
				&& ((PostRevisionCommitDescriptor) descriptor).postRevisionTriggerHints.isEmpty() == false;
	}
}
