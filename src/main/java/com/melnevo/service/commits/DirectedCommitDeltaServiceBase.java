/*
 * Gives services that compare a source commit with a target commit the merge-base information for
 * that pair. A caller-supplied cache key is tried first against the merge base cache index.
 * Without a key, or on a cache miss, the information is computed from the commit descriptor index.
 * Failures of that computation surface as HTTP 400 errors.
 */
package com.melnevo.service.commits;

import com.melnevo.index.merge_request.MergeBaseCacheIndex;

import jakarta.ws.rs.BadRequestException;

import java.util.Optional;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.repository.CommitResolutionException;
import org.solmerio.engine.index.repository.MergeAncestorExplorer;
import org.solmerio.engine.index.repository.MergeBaseInfo;
import org.solmerio.engine.index.repository.MergeBaseResolver;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;

/** Base service class for services that act on a directed commit range (from source --> target). */
public abstract class DirectedCommitDeltaServiceBase extends ApiBase {

	/**
	 * Returns the merge parent info from the given cacheKey if present. If not present, this method computes a new
	 * {@link MergeBaseInfo}. Expects that callers have ensured project access.
	 */
	protected MergeBaseInfo getMergeBaseInfo(CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit, String cacheKey)
			throws StorageException, BadRequestException {
		// A null key skips the cache entirely. On a miss, the freshly computed value is returned
		// without being stored here.
		if (cacheKey != null) {
			Optional<MergeBaseInfo> mergeBaseInfo = openProjectIndex(MergeBaseCacheIndex.class, null).getValue(cacheKey);
			if (mergeBaseInfo.isPresent()) {
				return mergeBaseInfo.get();
			}
		}
		return computeNewMergeBaseInfo(sourceCommit, targetCommit);
	}

	private MergeBaseInfo computeNewMergeBaseInfo(CommitDescriptor sourceCommit,
			CommitDescriptor targetCommit)
			throws StorageException {
		CommitDescriptorIndex commitIndex = openProjectIndex(CommitDescriptorIndex.class, null);
		Optional<MergeBaseInfo> resolvedMergeParentInfo;
		try {
			resolvedMergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit, commitIndex,
					MergeAncestorExplorer.getMergeAncestorExplorerWithAcceptAllFilters());
		} catch (RepositoryException | CommitResolutionException e) {
			// Repository and resolution failures are reported as a bad request that carries the
			// original message and cause.
			throw new BadRequestException(e.getMessage(), e);
		}
		// An empty result, meaning no common ancestor was found, is also turned into a bad request
		// rather than returned.
		if (resolvedMergeParentInfo.isEmpty()) {
			throw new BadRequestException("Could not find a common ancestor commit for " + sourceCommit + " and " + targetCommit + ". Maybe the analyzed history is too short?");
		}
		return resolvedMergeParentInfo.get();
	}
}
