/*
 * Answers a GET for the language of one element, optionally at the commit given as "t". The
 * request path is first resolved to a unique architecture element path through the
 * metrics-to-architecture mapping index. The content index is then read at the same history point.
 * A path that does not resolve becomes a 404. A resolved path with no entry in the content index
 * returns null, which the documented 204 response covers.
 */
package org.solmerio.engine.service.resource;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service to determine the language of a single element */
@Path("api/projects/{project}/elements/{uniformPath}/language")
public class ElementLanguageService extends ApiBase {

	/** Service method */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class,
			RequestContributor.class })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get element language", description = "Get the language of the element for the uniform path as ELanguage. "
			+ "Returns null for non-existing elements.", responses = {
					@ApiResponse(responseCode = "204", description = "The element has no language e.g. an issue metric."), //
					@ApiResponse(responseCode = "404", description = "The element was not found.") })
	public ELanguage getLanguage(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") UnresolvedCommitDescriptor commit) throws StorageException {

		// The "t" parameter may be absent; whatever history option it yields is reused for both
		// index reads, so mapping and content are seen at the same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		MetricsToArchitectureMetricsMappingIndex mappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, historyAccessOption);

		// An empty Optional, meaning the path could not be resolved to one architecture element,
		// is turned into a 404 carrying the original, unresolved path.
		String resolvedPath = ResourceServiceUtils.resolveUniqueArchitectureElementPath(uniformPath.toString(), mappingIndex)
				.orElseThrow(() -> new NotFoundException("The element at " + uniformPath + " does not exist!"));
		// The content index is picked by the resolved path, and the lookup inside it uses the
		// same resolved path.
		TokenElementInfo element = ResourceServiceUtils.openContentIndex(resolvedPath, historyAccessOption,
				getProjectStorageSystem()).getValue(resolvedPath);
		// A path that resolved but has no stored token info is not treated as missing: returning
		// null instead of throwing keeps it apart from the 404 case above.
		if (element == null) {
			return null;
		}

		return element.getLanguage();
	}

}
