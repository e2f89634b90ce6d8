package org.solmerio.engine.index.run;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Holds the rollbacks of a project that were postponed for manual inspection (old rollbacks during
 * live analysis). A postponed rollback is dropped once a rollback reaches back to its commits.
 */
@Index(name = PostponedRollbackIndex.INDEX_NAME, valueClasses = { PostponedRollbackIndex.PostponedRollback.class })
public class PostponedRollbackIndex extends SerializationBasedValueIndex<PostponedRollbackIndex.PostponedRollback>
		implements IProjectIndex, IRollbackableIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "postponed-rollbacks";

	/** Constructor. */
	public PostponedRollbackIndex(IStore store) {
		super(store);
	}

	/** Stores a postponed rollback with the given reason and commits. */
	public void insertPostponedRollback(String reason, List<CommitDescriptor> rollbackCommits)
			throws StorageException {
		PostponedRollback rollback = new PostponedRollback(UUID.randomUUID().toString(), reason,
				new ArrayList<>(rollbackCommits), System.currentTimeMillis());
		setValue(rollback.id, rollback);
	}

	/** Returns all postponed rollbacks. */
	public List<PostponedRollback> getAllPostponedRollbacks() throws StorageException {
		return getAllEntries().getSecondList();
	}

	/** Returns the postponed rollback with the given ID, if any. */
	public Optional<PostponedRollback> getPostponedRollbackById(String id) throws StorageException {
		return Optional.ofNullable(getValue(id));
	}

	/** Returns the number of postponed rollbacks. */
	public int getEntryCount() throws StorageException {
		return getAllKeys().size();
	}

	/** Drops the postponed rollbacks whose commits are all rolled back by the given rollback. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> coveredIds = new ArrayList<>();
		for (PostponedRollback rollback : getAllPostponedRollbacks()) {
			if (rollback.rollbackCommits.stream().allMatch(commit -> {
				Long timestamp = timestampByBranch.get(commit.getBranchName());
				return timestamp != null && timestamp <= commit.getTimestamp();
			})) {
				coveredIds.add(rollback.id);
			}
		}
		removeValues(coveredIds);
	}

	/** A postponed rollback. */
	public static class PostponedRollback implements Serializable {

		/** Version for serialization. */
		private static final long serialVersionUID = 1L;

		/** The ID. */
		public final String id;

		/** Why the rollback was requested. */
		public final String reason;

		/** The commits to roll back to. */
		public final List<CommitDescriptor> rollbackCommits;

		/** When the rollback was postponed. */
		public final long timestamp;

		/** Constructor. */
		public PostponedRollback(String id, String reason, List<CommitDescriptor> rollbackCommits, long timestamp) {
			this.id = id;
			this.reason = reason;
			this.rollbackCommits = rollbackCommits;
			this.timestamp = timestamp;
		}
	}
}
