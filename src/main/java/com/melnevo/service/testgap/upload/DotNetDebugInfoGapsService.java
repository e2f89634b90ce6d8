/*
 * Lists the uniform paths that exist in the project's content index at a requested commit but that
 * no source location in the .NET method mapping index points to. After checking that the mapping
 * index exists, both indexes are opened with the same history option derived from the t parameter,
 * so they are read at the same commit. Mapped paths are subtracted from all content paths, and the
 * rest are sorted and returned as one newline-separated string.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;

import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service that retrieves the paths that have no binary path mapping for the last upload.
 */
@Path("api/projects/{project}/debug/dotnet-info-gaps")
public class DotNetDebugInfoGapsService extends ApiBase {

	/**
	 * Returns a list of all uniform paths of a project for which no binary source mapping is available in the last
	 * uploaded version. The content index is used as the reference for all available files.
	 */
	@GET
	@Operation(summary = "Get paths without binary source mappings", description = "Returns a list of all uniform "
			+
			"paths of a project for which no binary source mapping is available for the last uploaded version.", tags =
			"Debugging", responses =
			@ApiResponse(responseCode = "404", description = "No .NET method mappings available"))
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public String getPathsWithoutSourceMappings(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.", required = true) @QueryParam("t") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Without this check, opening the mapping index below would read a project that never
		// received .NET debug info; callers get a 404 instead.
		if (!projectIndexExists("dot-net-method-mappings")) {
			throw new NotFoundException("No .NET method mappings available");
		}

		// Both index reads below share this option so content and mappings are compared at the
		// same point in history.
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// All keys of the content index serve as the full set of files to check.
		TokenElementIndex tokenElementIndex = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption);
		// Copied into a mutable HashSet because mapped paths are removed from it in place below.
		Set<String> allUniformPaths = new HashSet<>(tokenElementIndex.getAllKeys());

		// Opened without an explicit store name, unlike the content index, and read at the same
		// commit.
		DotNetMethodMappingIndex index = openProjectIndex(DotNetMethodMappingIndex.class,
				historyAccessOption);
		// Only the source-location side of each mapping entry matters here; mapping them to
		// uniform paths gives the set of files that have at least one mapping.
		Set<String> uniformPaths = CollectionUtils.mapToSet(index.getAllEntries().extractSecondList(),
				SourceLocation::getUniformPath);

		// For example, content paths {a.cs, b.cs, c.cs} with mappings into a.cs and c.cs leave
		// only b.cs.
		allUniformPaths.removeAll(uniformPaths);

		// Sorting makes the output order stable across calls regardless of HashSet iteration
		// order.
		List<String> unmappedPathsSorted = CollectionUtils.asSortedUnmodifiableList(allUniformPaths);
		// An empty result set yields an empty string rather than an error.
		return String.join(StringUtils.LINE_SEPARATOR, unmappedPathsSorted);
	}

}
