/*
 * Produces an ETag fragment that changes whenever new issue data is imported into a given issue
 * index, so cached responses computed from that index become stale. Subclasses choose the index
 * class through the constructor.
 */
package com.melnevo.service.issues;

import com.melnevo.index.issues.IssueIndexBase;

import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.index.core.CommitResolvingStorageSystem;
import org.solmerio.engine.persistence.index.IStorageIndex;
import org.solmerio.engine.service.api.cache.etag.contributor.IETagContributor;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Retrieves the last imported changes to the index for queries that are computed on these issues. This is needed to
 * invalidate caching.
 */
public abstract class IssueIndexBaseLastUpdatedContributor<T extends IssueIndexBase<?>> implements IETagContributor {

	/**
	 * Returned when the project has no index of this kind, which keeps the fragment stable for
	 * projects without it.
	 */
	private static final String NOT_CONFIGURED = "NOT_CONFIGURED";
	private final Class<T> indexClass;

	protected IssueIndexBaseLastUpdatedContributor(Class<T> indexClass) {
		CCSMAssert.isNotNull(indexClass, () -> String.format("Expected \"%s\" to be not null", "indexClass"));
		this.indexClass = indexClass;
	}

	/** {@inheritDoc} */
	@Override
	public String generateETagFragment(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo)
			throws Exception {
		CommitResolvingStorageSystem storageSystem = serviceInfo.getProjectStorageSystem();
		// Checks that the index exists, using the name from its annotation, before opening it.
		if (storageSystem.hasIndex(IStorageIndex.getIndexAnnotation(indexClass).name())) {
			T index = storageSystem.openProjectIndex(indexClass, null);
			// A TreeMap sorts entries by connector ID, so the string is the same for equal data
			// whatever order the connectors come in. A connector with no recorded change
			// contributes -1.
			Map<String, Long> resultRepresentation = new TreeMap<>();
			for (String connectorId : index.getAllConnectorIds()) {
				long lastChange = index.getLastChange(connectorId).orElse(-1L);
				resultRepresentation.put(connectorId, lastChange);
			}
			return resultRepresentation.toString();
		}
		return NOT_CONFIGURED;
	}

}
