package org.solmerio.engine.index.issue;

import java.util.LinkedHashSet;
import java.util.Set;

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

	/**
	 * Returns the describer that queries, sorting and autocompletion use: its fields are the known columns of the
	 * stored issues (see {@link IssueHistoryIndex#getKnownColumns()}), read when they are first asked for, so that the
	 * additional (custom) fields are taken by their names.
	 */
	@Override
	public IKeyedObjectDescriber<T> getDescriber() {
		IKeyedObjectDescriber<T> describer = super.getDescriber();
		return new IKeyedObjectDescriber<>() {

			/** The known columns, read when first asked for. */
			private Set<String> fieldNames;

			/** {@inheritDoc} */
			@Override
			public String getKey(T issue) {
				return describer.getKey(issue);
			}

			/** {@inheritDoc} */
			@Override
			public Set<String> getFieldNames() {
				if (fieldNames == null) {
					try {
						fieldNames = new LinkedHashSet<>(
								IssueHistoryIndex.getKnownColumns(describer, getAllObjects()).getFirstList());
					} catch (StorageException e) {
						throw new IllegalStateException("Could not read the stored issues", e);
					}
				}
				return fieldNames;
			}

			/** {@inheritDoc} */
			@Override
			public Object getFieldValue(T issue, String fieldName) {
				return describer.getFieldValue(issue, fieldName);
			}
		};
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
