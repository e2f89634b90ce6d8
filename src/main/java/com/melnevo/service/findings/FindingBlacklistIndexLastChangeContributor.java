/*
 * Feeds the cache ETag with the state of the finding blacklist index, which
 * FilteredFindingsServiceBase lists among its ETag contributors alongside analysis state and
 * request data.
 */
package com.melnevo.service.findings;

import com.melnevo.index.blacklisting.FindingBlacklistIndex;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.persistence.index.ChangeTrackingValueIndexBase;
import org.solmerio.engine.service.api.cache.etag.contributor.IndexLastChangeContributor;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * {@link IndexLastChangeContributor} that returns the state of the finding blacklist index.
 *
 */
public class FindingBlacklistIndexLastChangeContributor extends IndexLastChangeContributor {

    @Override
    protected ChangeTrackingValueIndexBase<?> openIndex(IMelnevoServiceInfo serviceInfo, ContainerRequestContext request) throws Exception {
        // The index is opened at the history point derived from the service info and the incoming
        // request, so the state matches the branch or time being queried.
        return serviceInfo.getProjectStorageSystem().openProjectIndex(FindingBlacklistIndex.class, determineHistoryOption(serviceInfo, request));
    }
}
