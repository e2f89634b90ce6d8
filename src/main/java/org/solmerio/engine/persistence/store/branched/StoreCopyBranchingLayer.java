package org.solmerio.engine.persistence.store.branched;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ICopyAndManagementCapability;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * {@link BranchingStore} that uses a {@link ICopyAndManagementCapability} for the underlying storage engine to create
 * branches by copying. The naming convention inside the branching conventions is that the sibling store suffix is two
 * colons plus the branch name plus two colons plus the timestamp converted to a string
 * {@link #createStoreNameSuffix(byte[])}.
 */
public class StoreCopyBranchingLayer extends BranchCommitInfoBasedBranchingLayerBase {

	/** The separator used by {@link #createStoreNameSuffix(byte[])}. */
	private static final String STORE_NAME_SUFFIX_SEPARATOR = "::";

	/** The underlying copy engine. */
	private final ICopyAndManagementCapability copyAndManagementCapability;

	/** Creates a new parent commit info based branching layer. */
	public StoreCopyBranchingLayer(IStore store, ICopyAndManagementCapability copyAndManagementCapability) {
		super(store, new PlainCommitLayeringDataLayout());
		this.copyAndManagementCapability = copyAndManagementCapability;
	}

	/** {@inheritDoc} */
	@Override
	protected IStore createReadingStore(byte[] commitName) throws StorageException {
		// The reading store is the sibling named by the suffix; branch "main" at timestamp 1234
		// gives "::main::1234".
		return this.copyAndManagementCapability.openSiblingStore(StoreCopyBranchingLayer.createStoreNameSuffix(commitName));
	}

	/** {@inheritDoc} */
	@Override
	protected IStore createWritingStore(byte[] commitName, byte[] parentCommitName) throws StorageException {

		String storeNameSuffix = StoreCopyBranchingLayer.createStoreNameSuffix(commitName);

		// Commit info is only created when no sibling store exists yet; an existing sibling is
		// opened as it is.
		if (!this.copyAndManagementCapability.siblingStoreExists(storeNameSuffix)) {
			createCommitInfo(commitName, parentCommitName, storeNameSuffix);

		}

		return this.copyAndManagementCapability.openSiblingStore(storeNameSuffix);
	}

	/** Creates the meta data for the commit. */
	@SuppressWarnings("resource")
	private void createCommitInfo(byte[] commitName, byte[] parentCommitName, String targetStoreNameSuffix)
			throws StorageException {
		// The store lock guards the creation of the commit.
		Lock lock = store.obtainLock("commit-creation-" + StringUtils.encodeAsHex(commitName));
		// One lock per commit, keyed by its hex name: concurrent creation of the same commit is
		// serialized, while different commits proceed in parallel.
		lock.lock();
		try {

			// Re-read under the lock, because another thread may have created the commit after the
			// sibling check.
			IBranchCommitInfo commit = this.readCommit(commitName);
			if (commit == null) {
				createCommit(commitName, parentCommitName);
				// A child commit starts as a copy of its parent's sibling store; a root commit
				// starts empty.
				if (parentCommitName != null) {
					String parentStoreNameSuffix = StoreCopyBranchingLayer.createStoreNameSuffix(parentCommitName);

					this.copyAndManagementCapability.copyToSiblingStore(parentStoreNameSuffix, targetStoreNameSuffix);
				}
				return;
			}

			switch (commit.getStatus()) {
			case WRITEABLE:
				// An existing writeable commit can only be reused with the same parent.
				BranchCommitInsertingStore.checkForConsistentParent(parentCommitName, commit);
				break;
			case SEALED:
				throw new StorageException("Can not write to commit " + BranchCommitReadingStore.formatCommitName(commitName)
						+ " as it is already sealed!");
			default:
				CCSMAssert.fail("Unknown status: " + commit.getStatus());
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Creates a new commit entry inside the store.
	 */
	private void createCommit(byte[] commitName, byte[] parentCommitName) throws StorageException {
		if (parentCommitName == null) {
			BranchCommitInsertingStore.writeCommit(
					new BranchCommitInfo(commitName, null, null, 1, ECommitStatus.WRITEABLE), store, dataLayout);
			return;
		}

		IBranchCommitInfo parentCommit = readCommit(parentCommitName);
		if (parentCommit == null) {
			throw new StorageException("Parent commit " + BranchCommitReadingStore.formatCommitName(parentCommitName)
					+ " was not found! Is the parent commit correct?");
		}

		// Once a parent has a child, the parent is sealed so it can no longer be written.
		if (parentCommit.getStatus() != ECommitStatus.SEALED) {
			BranchCommitInsertingStore.writeCommit(parentCommit.cloneWithNewStatus(ECommitStatus.SEALED), store,
					dataLayout);
		}

		// Depth counts from 1 at the root, so a child of a depth-3 commit gets depth 4.
		BranchCommitInsertingStore.writeCommit(new BranchCommitInfo(commitName, parentCommit.getCommitName(), null,
				parentCommit.getDepth() + 1, ECommitStatus.WRITEABLE), store, dataLayout);
	}

	/** Deletes a commit. */
	@Override
	protected void deleteCommit(byte[] commitKey) throws StorageException {
		byte[] commitName = dataLayout.extractCommitNameFromCommitInfoKey(commitKey);
		String sibling = createStoreNameSuffix(commitName);
		// The sibling store holding the commit's data is removed before the commit info key.
		copyAndManagementCapability.deleteSiblingStore(sibling);

		store.remove(commitKey);

	}

	/** Creates the branch-specific part of the name for use in {@link #createReadingStore(byte[])}. */
	private static String createStoreNameSuffix(byte[] commitName) {
		Pair<String, Long> branchNameAndTimestamp = parseCommitName(commitName);
		return STORE_NAME_SUFFIX_SEPARATOR + branchNameAndTimestamp.getFirst() + STORE_NAME_SUFFIX_SEPARATOR
				+ branchNameAndTimestamp.getSecond();
	}

	/** {@inheritDoc} */
	@Override
	public List<byte[]> getValues(PairList<String, Long> allBranchNamesAndTimestamps, byte[] key)
			throws StorageException {
		// One entry per requested branch and timestamp, in the same order.
		List<byte[]> values = new ArrayList<>(allBranchNamesAndTimestamps.size());
		for (int i = 0; i < allBranchNamesAndTimestamps.size(); i++) {
			byte[] commitName = createCommitName(allBranchNamesAndTimestamps.getFirst(i),
					allBranchNamesAndTimestamps.getSecond(i));
			if (copyAndManagementCapability.siblingStoreExists(createStoreNameSuffix(commitName))) {
				values.add(createReadingStore(commitName).get(key));
			} else {
				// A commit without a sibling store is reported as a tombstone.
				values.add(BranchCommitInsertingStore.TOMB_STONE_MARKER);
			}
		}
		return values;
	}

	/** {@inheritDoc} */
	@Override
	public long removeOrphanedDataEntries(ICancelable cancelable) {
		// store copy branching layer does not have orphaned data entries,
		// as deleting a commit removes all its data.
		return 0;

	}
}
