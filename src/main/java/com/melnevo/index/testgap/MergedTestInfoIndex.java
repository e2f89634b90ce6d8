package com.melnevo.index.testgap;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * For test infos that a merge brought onto a branch: the commit of the original coverage upload, by the merge commit
 * and the method key.
 */
@Index(name = MergedTestInfoIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class MergedTestInfoIndex extends SerializationBasedValueIndex<CommitDescriptor> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "merged-test-infos";

	/** Constructor. */
	public MergedTestInfoIndex(IStore store) {
		super(store);
	}

	/** Returns the key of a merge commit and a method key. */
	public static String makeKey(CommitDescriptor commit, String methodKey) {
		return commit.toServiceCallFormat() + "|" + methodKey;
	}

	/** Returns the origin of the test info of the method at the commit, or null if it was not merged. */
	public CommitDescriptor getTestOriginForCommit(CommitDescriptor commit, String methodKey) throws StorageException {
		return getValue(makeKey(commit, methodKey));
	}
}
