package com.melnevo.index.external;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** Stores the external upload commits marked for deletion, with the time they were marked. */
@Index(name = ExternalAnalysisDeletionIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = Long.class)
public class ExternalAnalysisDeletionIndex extends SerializationBasedValueIndex<Long> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "external-analysis-deletions";

	/** Constructor. */
	public ExternalAnalysisDeletionIndex(IStore store) {
		super(store);
	}

	/** Marks the commit for deletion at the current time. */
	public void addCommit(CommitDescriptor commit) throws StorageException {
		setValue(commit.toServiceCallFormat(), System.currentTimeMillis());
	}

	/** Removes the mark of the commit. */
	public void removeCommit(CommitDescriptor commit) throws StorageException {
		removeValue(commit.toServiceCallFormat());
	}

	/** Returns whether the commit is marked for deletion. */
	public boolean isCommitMarkedForDeletion(CommitDescriptor commit) throws StorageException {
		return getValue(commit.toServiceCallFormat()) != null;
	}

	/** Returns the time at which the commit was marked for deletion. */
	public long getDeletionTimeForCommit(CommitDescriptor commit) throws StorageException {
		Long time = getValue(commit.toServiceCallFormat());
		if (time == null) {
			throw new StorageException("Commit " + commit + " is not marked for deletion.");
		}
		return time;
	}

	/** Returns those of the commits that are marked for deletion. */
	public Set<CommitDescriptor> findCommitsMarkedForDeletion(List<CommitDescriptor> commits) throws StorageException {
		Set<CommitDescriptor> marked = getCommitsMarkedForDeletion();
		marked.retainAll(new HashSet<>(commits));
		return marked;
	}

	/** Returns all commits marked for deletion. */
	public Set<CommitDescriptor> getCommitsMarkedForDeletion() throws StorageException {
		Set<CommitDescriptor> result = new HashSet<>();
		for (String key : getAllKeys()) {
			result.add(CommitDescriptor.fromServiceCallFormat(key));
		}
		return result;
	}
}
