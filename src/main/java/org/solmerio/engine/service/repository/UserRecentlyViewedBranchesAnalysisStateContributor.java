package org.solmerio.engine.service.repository;

import com.melnevo.index.user.UserRecentlyViewedBranchesIndex;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * Contributes the last change of the {@link UserRecentlyViewedBranchesIndex} to the ETag, so that the recent branches
 * are reloaded once a branch is visited.
 */
public class UserRecentlyViewedBranchesAnalysisStateContributor extends IndexLastChangeContributor {

	@Override
	protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo serviceInfo,
			ContainerRequestContext requestContext) throws Exception {
		return serviceInfo.getProjectStorageSystem().openProjectIndex(UserRecentlyViewedBranchesIndex.class, null);
	}
}
