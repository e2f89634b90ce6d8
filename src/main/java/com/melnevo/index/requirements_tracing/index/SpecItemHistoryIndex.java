package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.issue.IssueDescriber;
import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.issue.IssueHistoryIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Holds the specification items imported from the requirements management tools of a project, as queries and their
 * results see them.
 */
@Index(name = SpecItemHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class SpecItemHistoryIndex extends IssueHistoryIndexBase<SpecItem> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "spec-item-history";

	/** Describes the spec items for queries. */
	/* package */ static final IKeyedObjectDescriber<SpecItem> DESCRIBER = new SpecItemDescriber();

	/** Constructor. */
	public SpecItemHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	/** Returns the columns known for the spec items of this index (see {@link IssueHistoryIndex#getKnownColumns()}). */
	public PairList<String, Boolean> getKnownColumns() throws StorageException {
		return IssueHistoryIndex.getKnownColumns(DESCRIBER, getAllObjects());
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) {
		// Imported spec items belong to no commit, so there is nothing to roll back.
	}

	/** Describes spec items: the issue fields and the spec item type. */
	private static class SpecItemDescriber extends IssueDescriber<SpecItem> {

		/** The field holding the name of the spec item type. */
		private static final String TYPE = "type";

		/** {@inheritDoc} */
		@Override
		public Set<String> getFieldNames() {
			Set<String> fieldNames = super.getFieldNames();
			fieldNames.add(TYPE);
			return fieldNames;
		}

		/** {@inheritDoc} */
		@Override
		public Object getFieldValue(SpecItem specItem, String fieldName) {
			if (TYPE.equals(fieldName)) {
				if (specItem.getTypeInfo() == null) {
					return null;
				}
				return specItem.getTypeInfo().getType();
			}
			return super.getFieldValue(specItem, fieldName);
		}
	}
}
