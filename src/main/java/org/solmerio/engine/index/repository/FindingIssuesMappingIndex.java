/*
 * Persists, for each finding ID, the set of issue IDs it relates to, as a serialized HashSet
 * stored under the finding ID string. Writing merges new issue IDs into any existing set using one
 * batched read and one batched write, and reading unions the stored sets of all requested
 * findings. Both paths use the ConvenientStore wrapper and do the serialization themselves.
 */
package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This index stores the mapping from a finding ID to a collection of issue IDs the finding is related to.
 */
@Index(name = "finding-issue-mapping-index", options = EStorageOption.NO_ROLLBACK)
public class FindingIssuesMappingIndex implements IProjectIndex {

	private final SerializationBasedValueIndex<HashSet<String>> delegate;

	private final ConvenientStore store;

	public FindingIssuesMappingIndex(IStore store) {
		this.store = new ConvenientStore(store);
		this.delegate = new SerializationBasedValueIndex<>(store);
	}

	/**
	 * Store initial mappings from findings to issues.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void storeFindingIssueMapping(List<String> findingIds, Collection<MelnevoIssueId> issueIds)
			throws StorageException {

		PairList<String, byte[]> valuesToWrite = new PairList<>();
		// The loop pairs existingValues.get(i) with findingIds.get(i), so it relies on the result
		// being in input order; a null entry means the finding has no mapping yet.
		List<byte[]> existingValues = store.getWithStrings(findingIds);
		for (int i = 0; i < findingIds.size(); i++) {
			if (existingValues.get(i) == null) {
				// A fresh HashSet of the given IDs is serialized, so duplicate issue IDs in the
				// input collapse to one.
				valuesToWrite.add(findingIds.get(i), StorageUtils.serialize(new HashSet<>(issueIds)));
			} else {
				HashSet<MelnevoIssueId> existingEntries = (HashSet<MelnevoIssueId>) StorageUtils
						.deserialize(existingValues.get(i));
				// Set union: a stored {A} merged with {A, B} becomes {A, B}, so repeating a call
				// with the same IDs leaves the stored set unchanged.
				existingEntries.addAll(issueIds);
				valuesToWrite.add(findingIds.get(i), StorageUtils.serialize(existingEntries));
			}
		}
		// Every entry is written in one batch, only after all existing values have been read.
		store.putWithStrings(valuesToWrite);
	}

	/**
	 * Resolve the finding IDs to a set of issue IDs.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Set<MelnevoIssueId> getIssuesForFindingIds(List<String> findingIds) throws StorageException {
		Set<MelnevoIssueId> result = new HashSet<>();
		// Avoids a store round trip when there is nothing to look up.
		if (findingIds.isEmpty()) {
			// Early return on empty list of finding IDs to map.
			return result;
		}
		for (byte[] issueIds : store.getWithStrings(findingIds)) {
			// Finding IDs without a stored mapping add nothing to the result.
			if (issueIds != null) {
				result.addAll((Collection<MelnevoIssueId>) StorageUtils.deserialize(issueIds));
			}
		}
		return result;
	}

}
