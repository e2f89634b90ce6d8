package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.repository.committree.CommitTreeNode;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Index that stores, per branch, a mapping from adjusted commit tree node timestamps to the original timestamps of the
 * commits. Adjusted timestamps are distinct within a branch and are not lower than the adjusted timestamps of the
 * parent nodes (see {@link #getAdjustedTimestamp(long, long, String, boolean)}).
 * 
 * <h3>Adding timestamps to the index</h3>
 * Timestamps are added and adjusted by calling {@link #adjustTimestamp(long, CommitTreeNode)} or
 * {@link #adjustTimestampToOriginal(long, CommitTreeNode)}. Each commit tree node may only be adjusted once.
 * 
 * <h3>Rollback</h3>
 * On rollback, all entries of a branch with an adjusted timestamp after the rollback timestamp are removed.
 * 
 * <h3>Querying the timestamps in the index</h3>
 * Based on the adjusted timestamp, the original timestamp can be retrieved via
 * {@link #getOriginalTimestamp(String, long)}.
 */
@Index(name = TimestampAdjustmentIndex.INDEX_NAME, options = { EStorageOption.COMMIT_ISOLATED }, valueClasses = {
		Long.class })
public class TimestampAdjustmentIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	public static final String INDEX_NAME = "timestamp-adjustments";

	private static final Logger LOGGER = LogManager.getLogger();

	public TimestampAdjustmentIndex(IStore store) {
		super(store);
	}

	/**
	 * Enters an adjusted mapping for the given original timestamp. The mapping is directly written to the store.
	 * 
	 * @param candidateTimestamp
	 *            the timestamp to assign to the branch
	 * @param commitTreeNode
	 *            The commit tree node this is an adjustment for.
	 */
	public void adjustTimestamp(long candidateTimestamp, CommitTreeNode commitTreeNode) throws StorageException {
		adjustTimestamp(candidateTimestamp, commitTreeNode, false);
	}

	// Shared by both public entry points. When onlyParentAdjustment is true the result is only
	// raised to the parents' maximum. It is not made distinct within the branch.
	private void adjustTimestamp(long candidateTimestamp, CommitTreeNode commitTreeNode, boolean onlyParentAdjustment)
			throws StorageException {
		CCSMAssert.isFalse(candidateTimestamp == -1L,
				"Can't adjust to invalid timestamp for commit tree node: " + commitTreeNode);
		CCSMAssert.isTrue(commitTreeNode.getAdjustedTimestamp().isEmpty(),
				() -> "Can't adjust timestamp of commit tree node twice: " + commitTreeNode);

		// Parents that have no adjusted timestamp yet are ignored. With no adjusted parent the
		// maximum is 0, so any non-negative candidate is accepted as the lower bound.
		long maxParentTimestamp = commitTreeNode.getParents().stream().map(CommitTreeNode::getAdjustedTimestamp)
				.filter(OptionalLong::isPresent).mapToLong(OptionalLong::getAsLong).max().orElse(0);

		// Probing for a free key and writing the mapping run under one store lock, so two
		// adjustments cannot pick the same adjusted timestamp.
		store.performWithLock(() -> {
			String branchName = commitTreeNode.getRevision().getBranchName();
			removeMapping(branchName, commitTreeNode);
			long adjustedTimestamp = getAdjustedTimestamp(candidateTimestamp, maxParentTimestamp, branchName,
					onlyParentAdjustment);
			setMapping(branchName, commitTreeNode.getOriginalTimestamp(), adjustedTimestamp);
			// The node is marked as adjusted only after the store write, so a failed write leaves
			// the node adjustable.
			commitTreeNode.setAdjusted(adjustedTimestamp);
			LOGGER.debug("Storing adjusted commit: " + commitTreeNode);
		});
	}

	private long getAdjustedTimestamp(long candidateTimestamp, long maxParentTimestamp, String branchName,
			boolean onlyParentAdjustment) throws StorageException {
		if (onlyParentAdjustment) {
			// May equal the parent's timestamp and does not probe for an existing entry under that
			// key.
			return Math.max(candidateTimestamp, maxParentTimestamp);
		}

		// The result is strictly after every adjusted parent and then moved up past taken keys.
		// Example: candidate 100 and parent max 120 start at 121. If 121 and 122 are taken in the
		// branch, the result is 123.
		long candidateAdjustedTimestamp = Math.max(candidateTimestamp, maxParentTimestamp + 1);

		while (getOriginalTimestamp(branchName, candidateAdjustedTimestamp).isPresent()) {
			candidateAdjustedTimestamp++;
		}
		return candidateAdjustedTimestamp;
	}

	/**
	 * Removes any mapping for the given (adjusted)timestamp for the branch.
	 * 
	 * @param branchName
	 *            Branch to delete from
	 * @param commitTreeNode
	 *            The commit tree node to remove the mapping for
	 */
	private void removeMapping(String branchName, CommitTreeNode commitTreeNode) throws StorageException {
		OptionalLong adjustedTimestamp = commitTreeNode.getAdjustedTimestamp();
		if (adjustedTimestamp.isEmpty()) {
			return;
		}
		store.remove(createKey(branchName, adjustedTimestamp.getAsLong()));
	}

	/**
	 * Enters an adjusted mapping for the given original timestamp.
	 * 
	 * @param branchName
	 *            Branch to map on.
	 * @param originalTimestamp
	 *            Original timestamp of the commit node, stored as the value.
	 * @param adjustedTimestamp
	 *            adjusted timestamp used in the key.
	 */
	void setMapping(String branchName, long originalTimestamp, long adjustedTimestamp) throws StorageException {
		store.put(createKey(branchName, adjustedTimestamp), ByteArrayUtils.longToByteArray(originalTimestamp));
	}

	public OptionalLong getOriginalTimestamp(String branchName, long adjustedTimestamp) throws StorageException {
		return ByteArrayUtils.byteArrayToOptionalLong(store.get(createKey(branchName, adjustedTimestamp)));
	}

	// Key is the branch name bytes followed by the timestamp bytes. The rollback scan relies on
	// this layout, so entries of one branch lie in one key range.
	private static byte[] createKey(String branchName, long adjustedTimestamp) {
		return ByteArrayUtils.concat(StringUtils.stringToBytes(branchName),
				ByteArrayUtils.longToByteArray(adjustedTimestamp));
	}

	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		store.performWithLock(() -> {
			List<byte[]> keysToDelete = new ArrayList<>();
			// retrieve all entries in the index that represent commit tree nodes after the rollback base
			for (String branch : timestampByBranch.keySet()) {
				// The +1 keeps the entry at exactly the rollback timestamp and removes only later
				// ones.
				long leastTimestampToRollback = timestampByBranch.get(branch) + 1;
				byte[] beginKey = createKey(branch, leastTimestampToRollback);
				byte[] endKey = createKey(branch, Long.MAX_VALUE);
				store.scanKeys(beginKey, endKey, (key, value) -> {
					// Keys of other branches can fall between the begin and end key only with a
					// different length, so equal length limits deletion to this branch.
					if (beginKey.length == key.length) {
						// Adds are serialized on the list because the ArrayList itself is not
						// thread-safe.
						synchronized (keysToDelete) {
							keysToDelete.add(key);
						}
					}
				});
			}

			// Keys are collected first and removed in one batch after all branches were scanned,
			// still inside the lock.
			store.remove(keysToDelete);
		});
	}

	/**
	 * Enters the given original timestamp without an adjustment other than to the timestamps of the parent commits.
	 * 
	 * @param originalTimestamp
	 *            Original timestamp of the commit node.
	 * @param commitTreeNode
	 *            The commit tree node that is adjusted without other adjustments than to the parent commit.
	 */
	public void adjustTimestampToOriginal(long originalTimestamp, CommitTreeNode commitTreeNode)
			throws StorageException {
		// Uses the given timestamp as is, raised only to the parents' maximum. No distinctness
		// probing is done.
		adjustTimestamp(originalTimestamp, commitTreeNode, true);

	}

}
