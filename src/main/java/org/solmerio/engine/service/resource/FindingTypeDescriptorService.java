/*
 * Maps a POSTed list of finding type ids to descriptions. All ids are read in one batch from the
 * project's findings schema index. Each description found is passed through the global override
 * cache, which may replace it. An id without a stored description gets a placeholder with an empty
 * description. The output keeps the order and length of the input list.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.findings.FindingTypeDescription;
import org.solmerio.engine.index.findings.FindingsDescriptionOverrideCache;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;

/** Returns {@link FindingTypeDescription}s for provided finding type ids. */
@Path("api/projects/{project}/finding-type-descriptors")
public class FindingTypeDescriptorService extends ApiBase {

	/** Service method. */
	@POST
	@Operation(summary = "Get finding type descriptions", description = "Returns user readable finding names and descriptions for given finding type IDs")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<FindingTypeDescription> getFindingTypeDescriptions(
			@RequestBody(required = true) List<String> findingTypeIds) throws StorageException {

		FindingsSchemaIndex findingDescriptorIndex = openProjectIndex(FindingsSchemaIndex.class, null);
		SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess = getIndexLayer()
				.getStorageCacheProvider().getCacheProvider("__global__")
				.getCacheAccess(FindingsDescriptionOverrideCache.class);

		List<FindingTypeDescription> result = new ArrayList<>();
		List<FindingTypeDescription> values = findingDescriptorIndex.getValues(findingTypeIds);
		// The loop runs over the ids, not over values, and reads values at the same position, so
		// it depends on getValues returning one entry per id, in request order, with null where
		// nothing is stored.
		for (int i = 0; i < findingTypeIds.size(); i++) {
			FindingTypeDescription findingTypeDescription = values.get(i);
			result.add(getFindingTypeDescriptionNullSafe(findingTypeIds.get(i), findingTypeDescription, cacheAccess));
		}
		return result;
	}

	private static FindingTypeDescription getFindingTypeDescriptionNullSafe(String typeId,
			FindingTypeDescription findingTypeDescription,
			SynchronizedCacheAccess<FindingsDescriptionOverrideCache> cacheAccess) throws StorageException {
		// Example: an unknown id "X" yields a description with id "X", empty text and a null third
		// argument, and the override cache is never consulted for it.
		if (findingTypeDescription == null) {
			return new FindingTypeDescription(typeId, "", null);
		}

		return cacheAccess.getOrUpdate(cache -> cache.adjustDescription(findingTypeDescription));
	}
}
