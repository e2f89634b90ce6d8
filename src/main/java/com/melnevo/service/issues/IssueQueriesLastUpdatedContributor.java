/*
 * Gives the inherited IndexLastChangeContributor logic the issue query index, which is a
 * change-tracking value index, so that index's last change can be reported for a request.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueQueryIndex;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Contributes the last update date of the {@link IssueQueryIndex}.
 */
public class IssueQueriesLastUpdatedContributor extends IndexLastChangeContributor {

	/** {@inheritDoc} */
	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception {
		// The request context is never read, so every request opens the same project index.
		return serviceInfo.getProjectStorageSystem().openProjectIndex(IssueQueryIndex.class, null);
	}
}
