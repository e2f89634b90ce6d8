package org.solmerio.engine.index.issue;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * Base class for issue history indices.
 */
public abstract class IssueHistoryIndexBase<T extends MelnevoIssue> extends KeyedObjectIndexBase<T>
		implements IProjectIndex {

	protected IssueHistoryIndexBase(IStore store, IKeyedObjectDescriber<T> describer) {
		super(store, describer);
	}

	/** Retrieve an issue by its {@link MelnevoIssue.MelnevoIssueId} */
	public T getById(MelnevoIssue.MelnevoIssueId id) throws StorageException {
		// Issues are looked up by their internal ID only, so the key passed to the base index is
		// taken from the issue ID rather than the ID object itself.
		return super.getById(id.getInternalId());
	}

	/** Stores the given issue under the key of the describer, replacing the one stored before. */
	public void storeIssue(T issue) throws StorageException {
		store.putWithString(getDescriber().getKey(issue), StorageUtils.serialize(issue));
	}
}
