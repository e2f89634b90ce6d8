/*
 * Returns the extended resource types of an element, optionally at the commit given as "t". The
 * type index and the mapping index are opened with one shared history option. The request path is
 * resolved through the mapping index, and the resolved path, not the raw one, is the key into the
 * type index.
 */
package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.EnumSet;
import java.util.Optional;

import org.solmerio.engine.index.resource.EExtendedResourceType;
import org.solmerio.engine.index.resource.ExtendedResourceTypeIndex;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for returning the extended resource types of a given element. The element path is first resolved to a unique
 * architecture element path; if that fails, no resource types are returned.
 */
@Path("api/projects/{project}/ext-resource-type")
public class ExtendedResourceTypeService extends ApiBase {

	/** Service method */
	@GET
	@Path("{uniformPath: .*}")
	@Operation(summary = "Get extended resource types", description = "Returns the extended resource types for an element.", tags = {
			"Source Code" })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public EnumSet<EExtendedResourceType> getResourceTypes(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {

		// This one option feeds both index opens below, so the resolution and the type lookup see
		// the same commit.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// Opened before resolution is attempted, so it is opened even on requests whose path then
		// fails to resolve.
		ExtendedResourceTypeIndex extendedTypeIndex = openProjectIndex(ExtendedResourceTypeIndex.class,
				historyAccessOption);
		Optional<String> resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(uniformPath.toString(),
				openProjectIndex(MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption));

		if (resolvedPath.isPresent()) {
			return extendedTypeIndex.getResourceTypes(resolvedPath.get());
		}

		// An unresolvable path gives an empty set rather than an error, so callers get the same
		// response shape as for an element that has no types.
		return EnumSet.noneOf(EExtendedResourceType.class);
	}
}
