package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Bi-directional mapping between {@link CommitDescriptor} and IDs extracted by the synchronizer for this commit.
 * <p>
 * This contains two type of keys:
 * <ul>
 * <li>One prefixed with {@code c} maps from a {@link CommitDescriptor} to its associated IDs.</li>
 * <li>One prefixed with {@code i} maps an ID to its {@link CommitDescriptor} instances.</li>
 * </ul>
 */
public abstract class RepositoryCommitMappingIndexBase extends IndexBase {

	/** Byte prefix used in keys that map {@link CommitDescriptor} instances to their associated IDs. */
	private static final byte[] COMMIT_KEY_PREFIX = new byte[]{'c'};

	/** Byte prefix used in keys that map IDs to the {@link CommitDescriptor} instances for them. */
	public static final byte[] ID_KEY_PREFIX = new byte[]{'i'};

	protected RepositoryCommitMappingIndexBase(IStore store) {
		super(store);
	}

	/** Stores the given commit to ID relations in both directions, merged with existing ones. */
	protected void addValues(SetMap<CommitDescriptor, String> commitsToIds) throws StorageException {
		// Both directions go into one batch and are written by a single put.
		PairList<byte[], byte[]> values = new PairList<>();
		addIdsToCommits(commitsToIds, values);
		addCommitsToIds(commitsToIds, values);
		store.put(values);
	}

	/** Merges the new commits and existing commits for IDs and stores this new value. */
	private void addCommitsToIds(SetMap<CommitDescriptor, String> commitsToIds, PairList<byte[], byte[]> values)
			throws StorageException {
		// Inverted so the commits of each ID can be merged with those already stored.
		SetMap<String, CommitDescriptor> idsToCommits = commitsToIds.invert();
		UnmodifiableSet<String> newIds = idsToCommits.getKeys();
		SetMap<String, CommitDescriptor> existingMappings = getCommitsForIds(newIds);
		for (String id : newIds) {
			Set<CommitDescriptor> commitsForId = new HashSet<>(idsToCommits.getCollection(id));
			if (existingMappings.containsCollection(id)) {
				commitsForId.addAll(existingMappings.getCollection(id));
			}
			// The union with the stored commits drops duplicates. Sorting makes the stored list
			// independent of set iteration order.
			values.add(makeIdKey(id), StorageUtils.serialize(CollectionUtils.sort(commitsForId)));
		}
	}

	/**
	 * Merges the new IDs for the commits contained in the {@code commitsToIds} with any existing IDs and stores the
	 * result.
	 */
	private void addIdsToCommits(SetMap<CommitDescriptor, String> commitsToIds,
								 PairList<byte[], byte[]> values) throws StorageException {

		// The stored ID lists are aligned with the iteration order of commitsToIds.getKeys(). The
		// loop below walks the same keys in step with them.
		List<List<String>> existingIdsForCommit = getIdsForCommits(commitsToIds.getKeys());
		CollectionUtils.forEachWithException(commitsToIds.getKeys(), existingIdsForCommit, (commit, existingIds) -> {
			Set<String> allIds = new HashSet<String>();
			// Null when no IDs were stored for the commit yet.
			if (existingIds != null) {
				allIds.addAll(existingIds);
			}
			allIds.addAll(commitsToIds.getCollection(commit));
			// Stored as a sorted union, so adding an existing ID again does not change the value.
			values.add(makeCommitKey(commit), StorageUtils.serialize(CollectionUtils.sort(allIds)));
		});
	}

	/** Creates a key for the given commit. */
	private static byte[] makeCommitKey(CommitDescriptor commit) {
		// The key uses branch and timestamp, so two descriptors with equal branch and timestamp
		// share one entry.
		return ByteArrayUtils.concat(COMMIT_KEY_PREFIX, commit.toBranchTimestampKey());
	}

	/** Creates an key for the given {@code id}. */
	private static byte[] makeIdKey(String id) {
		return ByteArrayUtils.concat(ID_KEY_PREFIX, StringUtils.stringToBytes(id));
	}

	/** Returns the IDs contained in those of the given keys that carry the ID prefix. */
	public static Set<String> extractIssueIdsFromStoreKeys(List<StorageKey> storeKeys) {
		// Null keys and keys without the 'i' prefix, such as commit keys, are skipped.
		return new HashSet<>(CollectionUtils.filterAndMap(storeKeys, storeKey -> (storeKey != null &&
						ByteArrayUtils.isPrefix(ID_KEY_PREFIX, storeKey.getKey())),
				storeKey -> StringUtils.bytesToString(ByteArrayUtils.removePrefix(ID_KEY_PREFIX, storeKey.getKey()))));
	}

	/** Returns the commits that mention the given {@code id}. */
	protected List<CommitDescriptor> getCommitsForId(String id) throws StorageException {
		byte[] value = store.get(makeIdKey(id));
		// A missing ID gives an empty list, never null.
		if (value == null) {
			return Collections.emptyList();
		}
		return StorageUtils.deserialize(value);
	}

	/** Note, if no {@link CommitDescriptor} is stored for an ID, the result still contains an empty entry for it. */
	protected SetMap<String, CommitDescriptor> getCommitsForIds(Collection<String> ids)
			throws StorageException {
		// Copied into a list to fix the order, so each stored value can be matched to its ID by
		// position.
		List<String> orderedIds = new ArrayList<>(ids);
		List<byte[]> keys = CollectionUtils.map(orderedIds, RepositoryCommitMappingIndexBase::makeIdKey);
		List<byte[]> values = store.get(keys);
		SetMap<String, CommitDescriptor> result = new SetMap<>();
		for (int i = 0; i < values.size(); i++) {
			List<CommitDescriptor> commits = StorageUtils.deserialize(values.get(i));
			if (commits != null) {
				result.addAll(orderedIds.get(i), commits);
			} else {
				result.addAll(orderedIds.get(i), new ArrayList<>());
			}
		}
		return result;
	}

	/** Returns the IDs of the issues mentioned in the given {@code commit}. */
	protected List<String> getIdsForCommit(CommitDescriptor commit) throws StorageException {
		// Exactly one commit is requested, so index 0 always exists. The element may be null.
		return getIdsForCommits(Collections.singletonList(commit)).get(0);
	}

	/** @see #getIdsForCommit(CommitDescriptor) */
	protected List<List<String>> getIdsForCommits(Collection<CommitDescriptor> commits) throws StorageException {
		// The result is aligned with the iteration order of commits, and an element may be null
		// when nothing is stored.
		List<byte[]> keys = CollectionUtils.map(commits, RepositoryCommitMappingIndexBase::makeCommitKey);
		List<List<String>> result = new ArrayList<>();
		for (byte[] value : store.get(keys)) {
			result.add(StorageUtils.deserialize(value));
		}
		return result;
	}
}
