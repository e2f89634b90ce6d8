/*
 * Two GET endpoints report resource types: one for a single uniform path, and one ("children")
 * that gives a map from each child's name to its type. Both build an IResourceResolutionStrategy
 * from the path and the project storage system and read at the history option derived from "t".
 * Only the single-path endpoint can retry at the default branch head, and only when the caller
 * asks for it.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.service.issues.IssuesLastUpdatedContributor;
import com.melnevo.service.requirements_tracing.SpecItemsLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Map;

import org.solmerio.engine.index.resource.utils.EResourceType;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.resolution_strategy.IResourceResolutionStrategy;
import org.solmerio.engine.service.resource.resolution_strategy.ResourceResolutionStrategyFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * This service provides the type of a given file.
 */
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		SpecItemsLastUpdatedContributor.class, IssuesLastUpdatedContributor.class })
@Path("api/projects/{project}/resource-type")
public class ResourceTypeService extends ApiBase {

	/** Retrieves the type of a resource represented by a uniform path */
	@GET
	@Operation(summary = "Get resource type", description = "Retrieves the type of a resource represented by a uniform path", tags = "Metrics")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public EResourceType getResourceType(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the resource type for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@Parameter(description = "Determines if the resource type should be searched in the default branch head in case not found for the given commit.") @QueryParam("check-default-branch") boolean checkDefaultBranch)
			throws StorageException {

		// The strategy is chosen from the requested path, and the same instance serves the first
		// lookup and the optional retry.
		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
				.getStrategy(uniformPath, getProjectStorageSystem());

		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		EResourceType resourceType = resourceResolutionStrategy.getResourceTypeForPath(uniformPath,
				historyAccessOption);

		// The default branch head is read before the condition because the check below compares it
		// with the requested history option.
		HistoryAccessOption defaultBranchHead = readDefaultBranchHead();
		// All three conditions must hold: the flag is set, the first lookup gave UNKNOWN, and the
		// requested view differs from the head. An absent query parameter leaves the primitive
		// flag false, so UNKNOWN is then returned as is. The equality check avoids repeating a
		// lookup that would read the same view again.
		if (checkDefaultBranch && resourceType == EResourceType.UNKNOWN
				&& !historyAccessOption.equals(defaultBranchHead)) {
			// The result of the retry is returned unchanged, so it can also be UNKNOWN.
			return resourceResolutionStrategy.getResourceTypeForPath(uniformPath, defaultBranchHead);
		}
		return resourceType;
	}

	/**
	 * Retrieves the types of children of the resource represented by a uniform
	 * path. For children that are containers, this will be the type of their
	 * deepest relative path with more than one child
	 */
	@GET
	@Path("children")
	@Operation(summary = "Get children resource types", description = "Retrieves the types of children of the resource represented by a uniform path. For children that are containers, this will be the type of their deepest relative path with more than one child", tags = "Metrics")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public Map<String, EResourceType> getChildrenResourceTypes(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the children resource types for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {

		IResourceResolutionStrategy resourceResolutionStrategy = ResourceResolutionStrategyFactory
				.getStrategy(uniformPath, getProjectStorageSystem());
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// The map comes straight from the strategy. Unlike getResourceType, there is no fallback
		// to the default branch here.
		return resourceResolutionStrategy.getResourceChildTypesForPath(uniformPath, true, historyAccessOption);
	}
}
