package org.solmerio.engine.index.issue;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Holds the issues imported from the issue trackers of a project, as queries and their results see them. */
@Index(name = IssueHistoryIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK })
public class IssueHistoryIndex extends IssueHistoryIndexBase<MelnevoIssue> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-history";

	/** Describes the issues for queries. */
	private static final IKeyedObjectDescriber<MelnevoIssue> DESCRIBER = new IssueDescriber<>();

	/** Constructor. */
	public IssueHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	/**
	 * Returns the columns known for the issues of this index: the fields of the describer, then the names of the
	 * additional fields of the stored issues. Each name is paired with whether it is an additional field.
	 */
	public PairList<String, Boolean> getKnownColumns() throws StorageException {
		return getKnownColumns(DESCRIBER, getAllObjects());
	}

	/** Returns the known columns of the given issues (see {@link #getKnownColumns()}). */
	public static PairList<String, Boolean> getKnownColumns(IKeyedObjectDescriber<?> describer,
			Iterable<? extends MelnevoIssue> issues) {
		PairList<String, Boolean> columns = new PairList<>();
		Set<String> fieldNames = describer.getFieldNames();
		for (String fieldName : fieldNames) {
			columns.add(fieldName, false);
		}
		Set<String> additionalFieldNames = new LinkedHashSet<>();
		for (MelnevoIssue issue : issues) {
			additionalFieldNames.addAll(issue.getAdditionalFieldNames());
		}
		for (String additionalFieldName : additionalFieldNames) {
			if (!fieldNames.contains(additionalFieldName)) {
				columns.add(additionalFieldName, true);
			}
		}
		return columns;
	}

	/** {@inheritDoc} */
	@Override
	public void performRollback(Map<String, Long> timestampByBranch) {
		// Imported issues belong to no commit, so there is nothing to roll back.
	}
}
