/*
 * Caches each issue's first and last commit by keying a base index cache with internal issue ID
 * strings, converting each MelnevoIssueId to its internal ID on the way in and rebuilding it when
 * the cache reads from the index.
 */
package org.solmerio.engine.index.repository;

import org.solmerio.engine.index.shared.MelnevoIssue.MelnevoIssueId;

import java.util.List;

import org.solmerio.engine.index.resource.IndexCacheBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.function.FunctionWithException;

public class RepositoryCommitIssueMappingIndexCache {
	private final IndexCacheBase<RepositoryCommitIssueMappingIndex, FirstLastCommit, FirstLastCommit> delegate;

	public RepositoryCommitIssueMappingIndexCache(RepositoryCommitIssueMappingIndex index,
			List<MelnevoIssueId> keysToPreload) throws StorageException {
		// Both value type parameters are FirstLastCommit, so the identity function passes values
		// read from the index into the cache unchanged.
		delegate = new IndexCacheBase<>(index, CollectionUtils.map(keysToPreload, MelnevoIssueId::getInternalId),
				FunctionWithException.identity()) {

			@Override
			protected FirstLastCommit getSingleItem(String key) throws StorageException {
				// An issue with no stored value yields null here rather than an empty Optional.
				return index.getFirstAndLastCommitForIssue(MelnevoIssueId.fromInternalId(key)).orElse(null);
			}

			@Override
			protected List<FirstLastCommit> getMultipleItems(List<String> keys) throws StorageException {
				// The index reads all keys in one batch and returns results in key order.
				return index.getFirstAndLastCommitsForIssues(
						CollectionUtils.map(keys, MelnevoIssueId::fromInternalId));
			}
		};
	}

	public void loadValues(List<MelnevoIssueId> keys) throws StorageException {
		delegate.loadValues(CollectionUtils.map(keys, MelnevoIssueId::getInternalId));
	}

	public FirstLastCommit getValue(MelnevoIssueId key) throws StorageException {
		return delegate.getValue(key.getInternalId());
	}

	public List<FirstLastCommit> getValues(List<MelnevoIssueId> keys) throws StorageException {
		return delegate.getValues(CollectionUtils.map(keys, MelnevoIssueId::getInternalId));
	}
}
