/*
 * Computes how the source and target commits of a merge request relate. It resolves both
 * descriptors and asks MergeBaseResolver for merge-base info, using an ancestor explorer that
 * accepts all filters. When an ancestor is found, the info is stored in the project's
 * MergeBaseCacheIndex, and the merge base and storage key are returned. Clients can then pass that
 * key as merge-base-cache-key to the churn endpoints. The merge-base-only flag decides only
 * whether the full info is left out of the transport. A missing common ancestor becomes a 404, and
 * argument, repository or resolution errors become a 400.
 */
package com.melnevo.service.merge_request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.merge_request.MergeBaseCacheIndex;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.repository.CommitResolutionException;
import org.solmerio.engine.index.repository.MergeAncestorExplorer;
import org.solmerio.engine.index.repository.MergeBaseInfo;
import org.solmerio.engine.index.repository.MergeBaseResolver;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Service retrieving information on the parent commits for a merge request (merge-base, source-only ancestors).
 */
@Path("api/projects/{project}/merge-requests/parent-info")
public class MergeRequestParentInfoService extends ApiBase {

	/**
	 * Returns the merge base together with a cache key, and also the full parent info unless
	 * merge-base-only is set.
	 */
	@GET
	@Operation(summary = "Get merge request parent info", description = "Retrieves information on the parent commits for a merge request (merge-base, source-only ancestors).", tags = "Merge Requests", responses = {
			@ApiResponse(responseCode = "400", description = "Invalid parameters provided."),
			@ApiResponse(responseCode = "404", description = "Could not find common ancestor commit for the source and target commits.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MergeRequestParentInfoTransport getMergeRequestParentInfo(
			@Parameter(description = "The source commit descriptor.", required = true) @QueryParam("source") UnresolvedCommitDescriptor unresolvedSourceCommit,
			@Parameter(description = "The target commit descriptor.", required = true) @QueryParam("target") UnresolvedCommitDescriptor unresolvedTargetCommit,
			@Parameter(description = "Whether only the merge-base field in the result object should be filled.") @QueryParam("merge-base-only") boolean mergeBaseOnly)
			throws StorageException {
		// Resolution happens outside the try block, so any exception it throws is not turned into
		// the 400 below.
		CommitDescriptor sourceCommit = resolve(unresolvedSourceCommit);
		CommitDescriptor targetCommit = resolve(unresolvedTargetCommit);
		try {
			// An empty Optional means no common ancestor was found in the explored history.
			Optional<MergeBaseInfo> mergeParentInfo = MergeBaseResolver.computeMergeBaseInfo(sourceCommit, targetCommit,
					openCommitDescriptorIndex(), MergeAncestorExplorer.getMergeAncestorExplorerWithAcceptAllFilters());
			MergeRequestParentInfoTransport transportObject;
			// The branches are checked in order, so an empty result reaches the 404 branch even
			// when merge-base-only is set.
			if (mergeBaseOnly && mergeParentInfo.isPresent()) {
				// The info is cached even in merge-base-only mode, so the caller always gets a key
				// that can be reused.
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null)
						.insertMergeParentInfoFor(mergeParentInfo.get(), sourceCommit, targetCommit);
				transportObject = new MergeRequestParentInfoTransport(mergeParentInfo.get().getMergeBase(), null,
						storageKey);
			} else if (mergeParentInfo.isEmpty()) {
				// NotFoundException does not appear in the catch list below, so it leaves the
				// method as a 404 rather than being rewritten to a 400.
				throw new NotFoundException("Could not find a common ancestor commit for " + sourceCommit + " and "
						+ targetCommit + ". Maybe the analyzed history is too short?");
			} else {
				String storageKey = openProjectIndex(MergeBaseCacheIndex.class, null)
						.insertMergeParentInfoFor(mergeParentInfo.get(), sourceCommit, targetCommit);
				transportObject = new MergeRequestParentInfoTransport(mergeParentInfo.get().getMergeBase(),
						mergeParentInfo.get(), storageKey);
			}
			return transportObject;
		} catch (IllegalArgumentException | RepositoryException | CommitResolutionException e) {
			// The message is passed to the 400 response, and the original exception is kept as its
			// cause.
			throw new BadRequestException(e.getMessage(), e);
		}
	}

	/**
	 * Response shape of the parent-info endpoint. Its public fields are serialized under the given
	 * JSON names, and the class is exported for TypeScript clients.
	 */
	@ExportToTypeScript
	public static class MergeRequestParentInfoTransport {
		/**
		 * @see MergeBaseInfo#getMergeBase()
		 */
		@JsonProperty("mergeBase")
		public CommitDescriptor mergeBase;

		/**
		 * All available merge-base info. Not set if only the merge base was requested.
		 */
		@JsonProperty("fullMergeParentInfo")
		public @Nullable MergeBaseInfo fullMergeParentInfo;

		/**
		 * Cache storage key with which the merge-base info was saved. Null, if no cache could be instantiated or
		 * the merge-base info could not be saved in the cache.
		 */
		@JsonProperty("cacheStorageKey")
		public @Nullable String cacheStorageKey;

		/**
		 * The constructor is private, so only this service creates transports. The mergeBase value
		 * is always taken from the stored info.
		 */
		private MergeRequestParentInfoTransport(CommitDescriptor mergeBase,
				@Nullable MergeBaseInfo fullMergeParentInfo, @Nullable String cacheStorageKey) {
			this.mergeBase = mergeBase;
			this.fullMergeParentInfo = fullMergeParentInfo;
			this.cacheStorageKey = cacheStorageKey;
		}
	}
}
