package org.solmerio.engine.service.api.cache.etag.contributor;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Abstract base class for {@link IETagContributor} that use the last change timestamp of a {@link ChangeTrackingValueIndexBase} as ETag
 * fragment.
 */
public abstract class IndexLastChangeContributor implements IETagContributor {

	/** {@inheritDoc} */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext,
			IMelnevoServiceInfo serviceInfo) throws Exception {

		// Each subclass decides which index and which history option determine the fragment.
		ChangeTrackingValueIndexBase<?> changeTrackingValueIndexBase = openIndex(serviceInfo, requestContext);

		// An index without a recorded change yields "-1", so the fragment is always a number. A
		// new change alters the fragment and invalidates cached responses.
		return String.valueOf(changeTrackingValueIndexBase.getLastChangeTimestamp().orElse(-1L));
	}

	/** Open the {@link ChangeTrackingValueIndexBase}, for which the last change timestamp should be used as ETag fragment. */
	protected abstract ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception;

	/** Determines the {@link HistoryAccessOption} to use depending on the value of the commit query parameter {@code t}. */
	protected static HistoryAccessOption determineHistoryOption(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws StorageException {
		// Only the first value of the t parameter is used. When it is absent, the default branch
		// head is used, matching ApiBase.determineHistoryOption with a null descriptor.
		String timestamp = requestContext.getUriInfo().getQueryParameters().getFirst(ApiBase.TIMESTAMP_PARAMETER_NAME);
		if (timestamp != null) {
			return IndexUtils.createReadHistoryAccessOption(parseCommit(serviceInfo, timestamp));
		}

		return readDefaultBranchHead(serviceInfo);
	}

	/** Parses a commit string as received from a url into a {@link CommitDescriptor}. */
	private static CommitDescriptor parseCommit(IMelnevoServiceInfo serviceInfo, String commitString)
			throws StorageException {
		// The commit index is opened only through the supplier, on the project that the request
		// addresses.
		return UnresolvedCommitDescriptorUtils.parseAndResolveCommit(commitString,
				() -> serviceInfo.getProjectStorageSystem().openProjectIndex(CommitDescriptorIndex.class, null));
	}

	/** Reads the head on the default branch. */
	private static HistoryAccessOption readDefaultBranchHead(IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// This repeats ApiBase.readDefaultBranchHead, but it works from the service info because
		// this class is not an ApiBase and has no injected context. Keep the two fallbacks
		// identical so the ETag tracks the same commit the resource reads.
		String defaultBranchName = ApiBase.getDefaultBranchName(serviceInfo.getProjectStorageSystem());
		// Return most recent commit of default branch (if present) or unbranched most recent commit otherwise
		if (defaultBranchName != null) {
			return HistoryAccessOption.readHead(defaultBranchName);
		}
		return HistoryAccessOption.readHeadUnbranched();
	}
}
