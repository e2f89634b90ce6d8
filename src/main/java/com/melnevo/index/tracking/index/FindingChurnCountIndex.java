package com.melnevo.index.tracking.index;

import com.melnevo.index.tracking.FindingChurnCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.rollback.IRollbackableIndex;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The finding churn count of each analyzed commit, by commit. */
@Index(name = FindingChurnCountIndex.INDEX_NAME, valueClasses = FindingChurnCount.class)
public class FindingChurnCountIndex extends SerializationBasedValueIndex<FindingChurnCount> implements IProjectIndex, IRollbackableIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "finding-churn-count";

	/** Constructor. */
	public FindingChurnCountIndex(IStore store) {
		super(store);
	}

	/** Returns the entry of the commit or <code>null</code>. */
	public @Nullable FindingChurnCount getEntry(CommitDescriptor commit) throws StorageException {
		return getValue(commit.toServiceCallFormat());
	}

	/** Returns the entries of the commits, positionally, with <code>null</code> for commits without entry. */
	public List<@Nullable FindingChurnCount> getEntries(List<CommitDescriptor> commits) throws StorageException {
		return getValues(CollectionUtils.map(commits, CommitDescriptor::toServiceCallFormat));
	}

	/** Stores the entry under its commit. */
	public void setEntry(FindingChurnCount entry) throws StorageException {
		setValue(entry.getCommit().toServiceCallFormat(), entry);
	}

	/** Removes the entries of the commits after the rollback timestamp of their branch. */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch, UUID rollbackId) throws StorageException {
		List<String> keysToRemove = new ArrayList<>();
		for (String key : getAllKeys()) {
			CommitDescriptor commit = CommitDescriptor.fromServiceCallFormat(key);
			Long rollbackTimestamp = timestampByBranch.get(commit.getBranchName());
			if (rollbackTimestamp != null && commit.getTimestamp() > rollbackTimestamp) {
				keysToRemove.add(key);
			}
		}
		removeValues(keysToRemove);
	}
}
