/*
 * Gives the inherited IndexLastChangeContributor logic the spec item query index, a
 * change-tracking value index, so its last change can be reported for a request. It has the same
 * form as the issue query contributor and differs only in the index class.
 */
package com.melnevo.service.requirements_tracing;

import com.melnevo.index.requirements_tracing.index.SpecItemQueryIndex;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Contributes the last update date of the {@link SpecItemQueryIndex}.
 */
public class SpecItemQueriesLastUpdatedContributor extends IndexLastChangeContributor {

	/** {@inheritDoc} */
	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception {
		// The request context is not read, so the index opened is the same whatever the request.
		return serviceInfo.getProjectStorageSystem().openProjectIndex(SpecItemQueryIndex.class, null);
	}
}
