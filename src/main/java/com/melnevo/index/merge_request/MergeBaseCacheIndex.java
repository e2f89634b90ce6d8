package com.melnevo.index.merge_request;

import java.util.Optional;

import org.apache.commons.codec.digest.DigestUtils;
import org.solmerio.engine.index.repository.MergeBaseInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Caches computed {@link MergeBaseInfo}s under a key derived from the source and target commit, so that the services
 * working on a merge request (finding churn, blacklisting) can refer to the merge base the UI already computed.
 */
@Index(name = MergeBaseCacheIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = MergeBaseInfo.class)
public class MergeBaseCacheIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "merge-base-cache";

	private final SerializationBasedValueIndex<MergeBaseInfo> delegate;

	/** Constructor. */
	public MergeBaseCacheIndex(IStore store) {
		delegate = new SerializationBasedValueIndex<>(store);
	}

	/** Stores the info computed for the source and target commit and returns the key under which it is stored. */
	public String insertMergeParentInfoFor(MergeBaseInfo mergeBaseInfo, CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit) throws StorageException {
		String key = DigestUtils.sha1Hex(sourceCommit + "->" + targetCommit);
		delegate.setValue(key, mergeBaseInfo);
		return key;
	}

	/** Returns the info stored under the key, if any. */
	public Optional<MergeBaseInfo> getValue(String key) throws StorageException {
		return Optional.ofNullable(delegate.getValue(key));
	}
}
