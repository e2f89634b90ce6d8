package com.melnevo.index.merge_request;

import java.util.List;
import java.util.Optional;

import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;

/** The merge requests of a project's repositories, by their identifier (<code>id@repository</code>). */
@Index(name = MergeRequestIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = MergeRequest.class)
public class MergeRequestIndex extends SerializationBasedValueIndex<MergeRequest> implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "merge-requests";

	/** Constructor. */
	public MergeRequestIndex(IStore store) {
		super(store);
	}

	/** Stores or replaces the merge request. */
	public void updateMergeRequest(MergeRequest mergeRequest) throws StorageException {
		setValue(mergeRequest.getIdentifier().toString(), mergeRequest);
	}

	/** Returns the merge request with the identifier, if known. */
	public Optional<MergeRequest> getMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		return Optional.ofNullable(getValue(identifier.toString()));
	}

	/** Returns all merge requests. */
	public List<MergeRequest> getAllMergeRequests() throws StorageException {
		return getAllEntries().getSecondList();
	}

	/** Removes the merge request with the identifier. */
	public void removeMergeRequest(MergeRequestIdentifier identifier) throws StorageException {
		removeValue(identifier.toString());
	}
}
