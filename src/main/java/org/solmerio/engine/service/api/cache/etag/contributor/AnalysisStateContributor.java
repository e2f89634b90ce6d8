package org.solmerio.engine.service.api.cache.etag.contributor;

import jakarta.ws.rs.container.ContainerRequestContext;

import org.solmerio.engine.index.run.progress.ProjectAnalysisProgressIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;

/**
 * The {@link AnalysisStateContributor} contributes an etag representing the state of the analysis.
 */
public class AnalysisStateContributor implements IETagContributor {

	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws StorageException {
		// The fragment is the analysis state etag stored in the progress index, so cached
		// responses change whenever that stored state changes.
		if (serviceInfo.getProjectStorageSystem() == null) {
			// a service of no single project, such as the branches across projects
			return "";
		}
		var index = serviceInfo.getProjectStorageSystem().openProjectIndex(ProjectAnalysisProgressIndex.class, null);
		return index.getAnalysisStateEtag();
	}
}
