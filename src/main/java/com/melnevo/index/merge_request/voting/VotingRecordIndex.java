/*
 * Keeps the votes cast for commits in a commit-isolated project index and reads them back. Both
 * readers pass the widest long range to the inherited getEntries: getAllRecords pairs each record
 * with its commit, while getNewestRecordForBranch scans for the named branch's record with the
 * highest timestamp.
 */
package com.melnevo.index.merge_request.voting;

import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.base.CommitAssociationIndexBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** The votes cast for commits, by commit. */
@Index(name = VotingRecordIndex.INDEX_NAME, options = EStorageOption.COMMIT_ISOLATED, valueClasses = VotingRecord.class)
public class VotingRecordIndex extends CommitAssociationIndexBase<VotingRecord> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "voting-records";

	/** Constructor. */
	public VotingRecordIndex(IStore store) {
		super(store);
	}

	/** Returns all records with their commit, ordered by commit. */
	public PairList<CommitDescriptor, VotingRecord> getAllRecords() throws StorageException {
		PairList<CommitDescriptor, VotingRecord> result = new PairList<>();
		// Long.MIN_VALUE to Long.MAX_VALUE covers every possible bound, so the range excludes no
		// entry.
		for (VotingRecord record : getEntries(Long.MIN_VALUE, Long.MAX_VALUE)) {
			result.add(record.getCommit(), record);
		}
		return result;
	}

	/** Returns the newest record of the branch, or null if the branch has none. */
	public @Nullable VotingRecord getNewestRecordForBranch(String branchName) throws StorageException {
		List<VotingRecord> records = getEntries(Long.MIN_VALUE, Long.MAX_VALUE);
		// Stays null when no record belongs to the branch, which is then the result.
		VotingRecord newest = null;
		for (VotingRecord record : records) {
			// Objects.equals also handles a null branch name. The strict comparison keeps the
			// first record met on a tie: for timestamps 5, 7, 7, the first 7 wins.
			if (Objects.equals(record.getCommit().getBranchName(), branchName)
					&& (newest == null || record.getTimestamp() > newest.getTimestamp())) {
				newest = record;
			}
		}
		return newest;
	}
}
