/*
 * Keeps, for each parent commit's key, a sorted, serialized list of its direct child commits, so
 * finding children takes one lookup. insertAsChildForParents reads each parent's current list
 * inside a store lock, merges in the new child and writes every touched parent back through
 * serializeEntries. getChildCommits reads a single entry. performRollback scans the whole index,
 * drops entries whose commit lies past its branch's cut-off, prunes children past their own
 * branch's cut-off and rewrites the surviving entries through the same serializer.
 */
package org.solmerio.engine.index.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Persist the commit children relations to easily find the child commits rather than searching all branches.
 */
@Index(name = CommitChildrenIndex.NAME, options = { EStorageOption.COMMIT_ISOLATED }, valueClasses = {CommitDescriptor.class})
public class CommitChildrenIndex extends IndexBase implements IRollbackableIndex, IProjectIndex {

	/** ID of the index. */
	public static final String NAME = "commit-children";

	/** Constructor. */
	public CommitChildrenIndex(IStore store) {
		super(store);
	}

	/** Given a child commit, creates a reverse entry for each of its parent commits.
	 * If the commit exists in the map, update it with the given child. Otherwise,
	 * create a new entry.
	 */
	public void insertAsChildForParents(ParentedCommitDescriptor childCommit) throws StorageException {
		// Reading the existing children and writing the merged list happen inside one locked
		// action, so a concurrent insert for the same parent cannot run between the read and the
		// write.
		store.performWithLock(() -> {
			ParentedCommitDescriptor child = ParentedCommitDescriptor.cleanCopyOf(childCommit);
			SetMap<CommitDescriptor, CommitDescriptor> updatedValues = new SetMap<>();
			for (CommitDescriptor parent : child.getParentCommits()) {
				@SuppressWarnings("unchecked")
				List<CommitDescriptor> childrenInParent = (List<CommitDescriptor>) StorageUtils
						.deserialize(store.get(parent.toBranchTimestampKey()));
				// A parent with no stored entry yet gives null, and its set then starts with only
				// this child.
				if (childrenInParent != null) {
					updatedValues.addAll(parent, childrenInParent);
				}
				// Values are sets, so inserting an equal child a second time leaves a single copy.
				updatedValues.add(parent, new CommitDescriptor(child));
			}

			PairList<byte[], byte[]> valuesToUpdate = serializeEntries(updatedValues);
			store.put(valuesToUpdate);
		});
	}

	/** Serializes the given entries into key-value pairs, storing the children of each commit sorted. */
	private static PairList<byte[], byte[]> serializeEntries(SetMap<CommitDescriptor, CommitDescriptor> updatedValues) throws StorageException {
		PairList<byte[], byte[]> valuesToUpdate = new PairList<>(updatedValues.size());
		for (Map.Entry<CommitDescriptor, Set<CommitDescriptor>> entry : updatedValues) {
			ArrayList<CommitDescriptor> value = new ArrayList<>(entry.getValue());
			// Sorting by the commits' natural order makes the stored list independent of the set's
			// iteration order.
			value.sort(CommitDescriptor::compareTo);
			valuesToUpdate.add(entry.getKey().toBranchTimestampKey(), StorageUtils.serialize(value));
		}
		return valuesToUpdate;
	}

	/** Returns all direct child commits of the given commit. */
	@SuppressWarnings("unchecked")
	public List<CommitDescriptor> getChildCommits(CommitDescriptor commit) throws StorageException {
		ArrayList<CommitDescriptor> result = (ArrayList<CommitDescriptor>) StorageUtils
				.deserialize(store.get(commit.toBranchTimestampKey()));
		// A commit with no stored entry yields an empty list rather than null.
		if (result == null) {
			return CollectionUtils.emptyList();
		} else {
			return result;
		}
	}

	/** Gets all entries from the index file and returns them in a map of sets. */
	@SuppressWarnings("unchecked")
	private SetMap<CommitDescriptor, CommitDescriptor> getAllEntries() throws StorageException {
		SetMap<CommitDescriptor, CommitDescriptor> allEntries = new SetMap<>();

		ExceptionHandlingKeyValueCallbackBase scanner = new ExceptionHandlingKeyValueCallbackBase() {
			@Override
			protected void callbackWithException(byte[] key, byte[] value) throws StorageException {
				allEntries.addAll(CommitDescriptor.fromBranchTimestampKey(key),
						(Collection<CommitDescriptor>) StorageUtils.deserialize(value));
			}
		};

		// The empty key makes the scan cover every entry of the index.
		store.scan(new byte[0], scanner);
		// The callback cannot throw StorageException directly, so the scanner holds it and it is
		// rethrown here once the scan ends.
		scanner.throwCaughtException();

		return allEntries;
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		// An empty map rolls back no branch, so the full scan and rewrite are skipped.
		if (timestampByBranch.isEmpty()) {
			return;
		}
		SetMap<CommitDescriptor, CommitDescriptor> allEntries = getAllEntries();
		SetMap<CommitDescriptor, CommitDescriptor> updatedEntries = new SetMap<>();
		List<byte[]> commitsToDelete = new ArrayList<>();

		for (Map.Entry<CommitDescriptor, Set<CommitDescriptor>> entry : allEntries) {
			CommitDescriptor commit = entry.getKey();
			Long cutOffTimestamp = timestampByBranch.get(commit.getBranchName());
			// With a cut-off of 100 for a branch, a commit on it at 120 is deleted, one at exactly
			// 100 stays because the test is strict, and commits on branches missing from the map
			// always stay.
			if (cutOffTimestamp != null && commit.getTimestamp() > cutOffTimestamp) {
				commitsToDelete.add(commit.toBranchTimestampKey());
			} else {
				Set<CommitDescriptor> children = entry.getValue();
				// A child may sit on another branch than its parent, so it is checked against its
				// own branch's cut-off.
				children.removeIf(child -> {
					Long childCutOffTimestamp = timestampByBranch.get(child.getBranchName());
					return (childCutOffTimestamp != null && child.getTimestamp() > childCutOffTimestamp);
				});
				updatedEntries.addAll(commit, children);
			}
		}
		// No key is both deleted and rewritten, because each commit takes only one side of the
		// cut-off test.
		store.remove(commitsToDelete);
		store.put(serializeEntries(updatedEntries));
	}

}
