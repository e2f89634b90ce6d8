/*
 * Supplies the test query index to the base contributor, which uses that index's last change to
 * decide whether cached test query responses are still current.
 */
package com.melnevo.service.tests;

import com.melnevo.index.tests.TestQueryIndex;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Contributes the last update date of the {@link TestQueryIndex}.
 */
public class TestQueriesLastUpdatedContributor extends IndexLastChangeContributor {
	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception {
		// The index is opened without a history option, the same way the test query service opens
		// it.
		return serviceInfo.getProjectStorageSystem().openProjectIndex(TestQueryIndex.class, null);
	}
}
