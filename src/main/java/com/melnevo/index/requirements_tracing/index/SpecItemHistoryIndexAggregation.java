package com.melnevo.index.requirements_tracing.index;

import com.melnevo.index.requirements_tracing.model.SpecItem;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.issue.IssueHistoryIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The specification items of a project as they stood at a commit: the items of the {@link SpecItemHistoryIndex} that
 * had been created by the commit's time. For the head commit (or none) all items are seen.
 */
public class SpecItemHistoryIndexAggregation implements IKeyedObjectIndex<SpecItem> {

	/** The index holding the spec items. */
	private final SpecItemHistoryIndex historyIndex;

	/** The time up to which items are seen. */
	private final long timestamp;

	private SpecItemHistoryIndexAggregation(SpecItemHistoryIndex historyIndex, long timestamp) {
		this.historyIndex = historyIndex;
		this.timestamp = timestamp;
	}

	/** Returns the spec items of the project's storage system at the given commit (may be null for the head). */
	public static SpecItemHistoryIndexAggregation of(ProjectStorageSystem storageSystem, CommitDescriptor commit)
			throws StorageException {
		long timestamp = Long.MAX_VALUE;
		if (commit != null && !commit.isHeadCommit()) {
			timestamp = commit.getTimestamp();
		}
		return new SpecItemHistoryIndexAggregation(storageSystem.openProjectIndex(SpecItemHistoryIndex.class, null),
				timestamp);
	}

	/** Returns the item if it existed at the commit, <code>null</code> otherwise. */
	private SpecItem filter(SpecItem specItem) {
		if (specItem == null || specItem.getCreated() > timestamp) {
			return null;
		}
		return specItem;
	}

	/** {@inheritDoc} */
	@Override
	public IKeyedObjectDescriber<SpecItem> getDescriber() {
		return historyIndex.getDescriber();
	}

	/** {@inheritDoc} */
	@Override
	public SpecItem getById(String key) throws StorageException {
		return filter(historyIndex.getById(key));
	}

	/** Returns the spec item with the given ID or <code>null</code>. */
	public SpecItem getById(MelnevoIssueId id) throws StorageException {
		return getById(id.getInternalId());
	}

	/** {@inheritDoc} */
	@Override
	public List<SpecItem> getByIds(List<String> keys) throws StorageException {
		return filterAll(historyIndex.getByIds(keys));
	}

	/** {@inheritDoc} */
	@Override
	public List<SpecItem> getAllObjects() throws StorageException {
		return filterAll(historyIndex.getAllObjects());
	}

	private List<SpecItem> filterAll(List<SpecItem> specItems) {
		List<SpecItem> result = new ArrayList<>(specItems.size());
		for (SpecItem specItem : specItems) {
			if (filter(specItem) != null) {
				result.add(specItem);
			}
		}
		return result;
	}

	/** Returns the columns known for the spec items seen at the commit. */
	public PairList<String, Boolean> getKnownColumns() throws StorageException {
		return IssueHistoryIndex.getKnownColumns(SpecItemHistoryIndex.DESCRIBER, getAllObjects());
	}
}
