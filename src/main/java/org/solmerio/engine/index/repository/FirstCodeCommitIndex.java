package org.solmerio.engine.index.repository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * For each branch, stores the timestamp of the first code commit encountered.
 */
@Index(name = FirstCodeCommitIndex.NAME, options = {
		EStorageOption.COMMIT_ISOLATED }, valueClasses = {
				String.class })
public class FirstCodeCommitIndex extends IndexBase implements IProjectIndex, IRollbackableIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The name of this index. */
	public static final String NAME = "first-code-commit";

	/** The prefix to use for keys that hold entries that store first code commit timestamp. */
	private static final String CODE_KEY_PREFIX = "C";

	/**
	 * @see IndexBase
	 */
	public FirstCodeCommitIndex(IStore store) {
		super(store);
	}

	/**
	 * Gets the timestamp of the first code commit for a given branch.
	 */
	private OptionalLong getFirstCodeTimestamp(String branchName) throws StorageException {
		// The key is the prefix plus the branch name. The result is empty when the branch has no
		// entry.
		return ByteArrayUtils.byteArrayToOptionalLong(store.getWithString(FirstCodeCommitIndex.CODE_KEY_PREFIX
				+ branchName));
	}

	/**
	 * Returns the mapping from branch to the respective timestamp of the first code commit
	 */
	public Map<String, Long> getBranchToFirstCodeCommitMapping() throws StorageException {
		Map<String, Long> branchToFirstCodeCommitMapping = new HashMap<>();
		// The scan callback may run on several threads, hence the lock around the map.
		store.scan(CODE_KEY_PREFIX, (key, value) -> {
			long timestamp = ByteArrayUtils.byteArrayToLong(value);
			// For example, the key "Cmain" yields branch "main".
			String branchName = StringUtils.stripPrefix(StringUtils.bytesToString(key), CODE_KEY_PREFIX);
			synchronized (branchToFirstCodeCommitMapping) {
				branchToFirstCodeCommitMapping.put(branchName, timestamp);
			}
		});
		return branchToFirstCodeCommitMapping;
	}

	/**
	 * Inserts the given timestamp as the first code commit timestamp for the given branch. It is safe to call this
	 * method multiple times, as it will only insert a single entry (the first timestamp seen).
	 */
	public boolean insertCodeCommit(CommitDescriptor commit) throws StorageException {
		OptionalLong currentTimestamp = getFirstCodeTimestamp(commit.getBranchName());
		// The first stored value wins. If stored is 2000 and 1000 arrives, a warning is logged,
		// false is returned, and 2000 stays.
		if (currentTimestamp.isPresent()) {
			if (currentTimestamp.getAsLong() > commit.getTimestamp()) {
				LOGGER.warn("Expected first inserted value to be the smallest one! "
						+ "Tried to insert " + commit.toServiceCallFormat() + ", but already had timestamp "
						+ currentTimestamp.getAsLong());
			}
			return false;
		}
		// Returns true only when this call created the entry.
		store.putWithString(FirstCodeCommitIndex.CODE_KEY_PREFIX + commit.getBranchName(),
				ByteArrayUtils.longToByteArray(commit.getTimestamp()));
		return true;
	}

	// Removes every branch entry whose first code commit is later than that branch's rollback
	// timestamp. With 500 stored, rolling back to 400 removes it, while rolling back to 500 keeps
	// it.
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> branchNames = new ArrayList<>(timestampByBranch.keySet());
		// Values line up with branchNames by index.
		List<OptionalLong> codeTimestampValues = CollectionUtils
				.map(store.getWithStrings(CollectionUtils.map(branchNames, name -> CODE_KEY_PREFIX + name)),
						ByteArrayUtils::byteArrayToOptionalLong);
		List<String> keysToDelete = new ArrayList<>();
		for (int i = 0; i < branchNames.size(); i++) {
			String branchName = branchNames.get(i);
			if (codeTimestampValues.get(i).isPresent()
					&& codeTimestampValues.get(i).getAsLong() > timestampByBranch.get(branchName)) {
				keysToDelete.add(CODE_KEY_PREFIX + branchName);
			}
		}
		// Skips the store call when nothing is removed.
		if (!keysToDelete.isEmpty()) {
			store.removeWithStrings(keysToDelete);
		}
	}
}
