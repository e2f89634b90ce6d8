/*
 * Two GET endpoints return metric directory entries: one for a single uniform path, and one
 * ("with-subtree") for every entry under it. Both turn "t" into a history access option and build
 * an IMetricRetrievalStrategy from the path, the project and global storage systems, and the
 * current user. The single-path endpoint tells a path that exists without data at the requested
 * commit apart from one unknown even at the default branch head. The subtree endpoint looks up
 * entries by a path prefix and aligns each one with the strategy's metric schema. ETags also
 * change with analysis state, request, spec-item and issue updates.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.service.issues.IssuesLastUpdatedContributor;
import com.melnevo.service.requirements_tracing.SpecItemsLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndex;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Service for retrieving the metrics for a resource
 */
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class,
		SpecItemsLastUpdatedContributor.class, IssuesLastUpdatedContributor.class })
@Path("api/projects/{project}/metrics")
public class ResourceMetricService extends ApiBase {

	/** Retrieves the metrics for a path. */
	@GET
	@Operation(summary = "Get metric values", description = "Retrieves the metric values for a resource", tags = "Metrics", responses = {
			@ApiResponse(responseCode = "404", description = "Requested uniform path could not be found.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public MetricDirectoryEntry getDirectMetricDirectoryEntry(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the metric values for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());

		// A null entry only means nothing is stored for this path at the requested commit, not
		// that the path is unknown.
		MetricDirectoryEntry entry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath, historyAccessOption);
		if (entry == null) {
			// This second lookup at the default branch head decides between 404 and an empty
			// result. For example, a file added after the requested timestamp is missing at t but
			// found at head, so the caller gets an empty entry instead of an error.
			MetricDirectoryEntry latestEntry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath,
					readDefaultBranchHead());
			if (latestEntry == null) {
				// The path is unknown both at the requested commit and at the default branch head.
				throw new NotFoundException("Path not found: " + uniformPath);
			}

			// The empty entry is built for the requested path, so the response still names the
			// path but holds no metric values.
			entry = ResourceServiceUtils.createEmptyMetricDirectoryEntry(uniformPath);
		}
		return entry;
	}

	/** Retrieves the whole metric data below a path. */
	@GET
	@Path("with-subtree")
	@Operation(summary = "Get metric values", description = "Retrieves all metric values of resources found in the sub-tree.", tags = "Metrics")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<MetricDirectoryEntry> getMetricDirectoryEntryRecursive(
			@Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") @QueryParam("t") UnresolvedCommitDescriptor commit,
			@Parameter(description = "Uniform path to retrieve the metric values for", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath)
			throws StorageException {
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);
		// The container index is opened at the same history option as the metrics, so the prefix
		// is computed against the directory structure of that commit.
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir", historyAccessOption);

		// The prefix is derived by ResourceServiceUtils from the container index and the string
		// form of the path. It is the only prefix queried below.
		String path = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex,
				uniformPath.toString());

		// A fresh strategy is built from the same inputs as in getDirectMetricDirectoryEntry. Its
		// index is opened at the requested history option.
		MetricDirectoryIndex index = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser())
				.openMetricDirectoryIndex(historyAccessOption);
		// List.of rejects null, so the derived prefix must not be null here.
		List<MetricDirectoryEntry> entries = index.getMetricDirectoryEntriesForUniformPathPrefixes(List.of(path));
		if (entries.isEmpty()) {
			// Returning early skips building the strategy and loading the schema when nothing
			// matched.
			return Collections.emptyList();
		}

		// The schema adjustment changes the entries in place, so the returned list is the same
		// list the index produced.
		adjustSchemaInEntries(entries, uniformPath);

		return entries;
	}

	/** Adjusts the schema of the given entries to be consistent. */
	private void adjustSchemaInEntries(List<MetricDirectoryEntry> entries, UniformPath uniformPath)
			throws StorageException {
		// The schema comes from the strategy chosen for the requested path. That one schema is
		// applied to every entry in the subtree, including descendants.
		MetricDirectorySchema schema = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser()).getMetricDirectorySchema();
		for (MetricDirectoryEntry entry : entries) {
			ResourceServiceUtils.adjustSchemaEntries(schema, entry);
		}
	}
}
