/*
 * Serves the metric history of a uniform path over a time window through a REST endpoint. The
 * endpoint hands its request context to a static pipeline, which works only through its arguments
 * and keeps no state. The pipeline first resolves start and end commits from the query options and
 * may narrow them to a window of a given length. A retrieval strategy chosen for the path then
 * extracts trend entries between the two commits. Values at the window boundaries are filled in
 * where missing, the list is sorted, and each entry is copied into a serializable
 * MetricTrendEntry.
 */
package org.solmerio.engine.service.resource;

import com.melnevo.service.issues.IssuesLastUpdatedContributor;
import com.melnevo.service.requirements_tracing.SpecItemsLastUpdatedContributor;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.resource.metrics.MetricDirectoryIndexSynchronizerBase;
import org.solmerio.engine.index.resource.metrics.TrendIndexBase.TrendEntry;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.api.util.UnresolvedCommitDescriptorUtils;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.engine.service.shared.data.MetricTrendEntry;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Returns the history of a metric
 */
@Cache(maxAge = 1, eTagContributors = {
		AnalysisStateContributor.class, RequestContributor.class, SpecItemsLastUpdatedContributor.class,
		IssuesLastUpdatedContributor.class })
@Path("api/projects/{project}/metrics/history")
public class MetricHistoryService extends ApiBase {

	/** Default start timestamp if no start commit is given. */
	private static final long BEGINNING_OF_HISTORY = 1L;

	/**
	 * Retrieves the metric history for the given uniform path.
	 * 
	 * @throws StorageException Throws if the index query fails.
	 */
	@GET
	@Operation(summary = "Get metric history", description = "Retrieves the metric history for a resource.", tags = {
			"Metrics" })
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	public List<MetricTrendEntry> getMetricHistory(
			@Parameter(description = "Uniform path to retrieve the metric history for.", required = true, allowEmptyValue = true) @QueryParam("uniform-path") UniformPath uniformPath,
			@BeanParam MetricHistoryServiceQueryOptions parameters) throws StorageException {
		// Reads the project and global storage systems and the user from the ApiBase request
		// context, then delegates to the static overload so the same logic can be called without
		// an HTTP request.
		return getMetricHistory(parameters, uniformPath, getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
	}

	/**
	 * Returns the metric history for the given parameters and storage attributes.
	 */
	/* package */ static List<MetricTrendEntry> getMetricHistory(MetricHistoryServiceQueryOptions parameters,
			UniformPath uniformPath, ProjectStorageSystem projectStorageSystem, GlobalStorageSystem globalStorageSystem,
			User currentUser) throws StorageException {

		// The start falls back to BEGINNING_OF_HISTORY and the end falls back to now, so a request
		// with neither commit covers the whole history up to the present; now is read once, before
		// the end is resolved.
		CommitDescriptor startCommit = getStartCommit(parameters, projectStorageSystem);
		long now = DateTimeUtils.millisNow();
		CommitDescriptor endCommit = getEndCommit(parameters, projectStorageSystem, now);

		// A positive length replaces the start with a window of that many milliseconds ending one
		// millisecond after the end, while zero or a negative length keeps both commits as
		// resolved. For example, end 10000 and length 3000 give end 10001 and start 7001. With end
		// 500 and length 1000, Math.max clamps the start to 1, which equals BEGINNING_OF_HISTORY,
		// so no start boundary entry is added later. The new start keeps its own branch name.
		long maxMilliseconds = parameters.getLength();
		if (maxMilliseconds > 0) {
			// offset end date by 1 ms
			endCommit = new CommitDescriptor(endCommit.getBranchName(), endCommit.getTimestamp() + 1);
			startCommit = new CommitDescriptor(startCommit.getBranchName(),
					Math.max(1, endCommit.getTimestamp() - maxMilliseconds));
		}

		return calculateMetricHistoryResult(uniformPath, startCommit, endCommit, projectStorageSystem,
				globalStorageSystem, currentUser, parameters.getPartitions());
	}

	/**
	 * Calculates the metric history for the supplied parameters.
	 * 
	 * @param uniformPath          the path to compute the history for
	 * @param startCommit          the timestamp when the history should start
	 * @param endCommit            the timestamp when the history should end
	 * @param projectStorageSystem the storage system of the project
	 * @param globalStorageSystem  the global storage system
	 * @param currentUser          the current user
	 * @param partitions           the filter partitions to use or <code>null</code>
	 *                             to ignore
	 */
	public static List<MetricTrendEntry> calculateMetricHistoryResult(UniformPath uniformPath,
			CommitDescriptor startCommit, CommitDescriptor endCommit, ProjectStorageSystem projectStorageSystem,
			GlobalStorageSystem globalStorageSystem, User currentUser, @Nullable Set<String> partitions)
			throws StorageException {

		// The same strategy serves both extraction and the boundary lookups, so the boundary
		// values come from the same source as the rest of the history; a null partitions set means
		// no partition filter.
		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				partitions, projectStorageSystem, globalStorageSystem, currentUser);
		List<TrendEntry<Object[]>> elementHistory = metricRetrievalStrategy.extractMetricHistory(uniformPath,
				startCommit, endCommit);
		// Boundaries are inserted before sorting, so the sort afterwards puts them in timestamp
		// order. The raw cast only satisfies the generic signature of Collections.sort: if
		// TrendEntry is not Comparable at runtime, the sort throws ClassCastException.
		addValueForBoundaries(uniformPath, startCommit, endCommit, elementHistory, metricRetrievalStrategy);
		Collections.sort((List) elementHistory);

		return createResult(elementHistory);
	}

	/**
	 * Returns the <code>endCommit</code> resolved in the given
	 * {@link ProjectStorageSystem} based on the given
	 * {@link MetricHistoryServiceQueryOptions}.
	 */
	public static CommitDescriptor getEndCommit(MetricHistoryServiceQueryOptions parameters,
			ProjectStorageSystem projectStorageSystem, long now) throws StorageException {
		// Uses now as the fallback timestamp when no end commit is given; this method is public so
		// other callers resolve the end the same way.
		return getCommitForParameters(parameters.getEndCommit(), parameters, projectStorageSystem, now);
	}

	/**
	 * Returns the <code>startCommit</code> resolved in the given
	 * {@link ProjectStorageSystem} based on the given
	 * {@link MetricHistoryServiceQueryOptions}.
	 */
	private static CommitDescriptor getStartCommit(MetricHistoryServiceQueryOptions parameters,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
		// Uses BEGINNING_OF_HISTORY (1) as the fallback timestamp, the value addValueForBoundaries
		// reads as meaning that no explicit start was given.
		return getCommitForParameters(parameters.getStartCommit(), parameters, projectStorageSystem, BEGINNING_OF_HISTORY);
	}

	private static CommitDescriptor getCommitForParameters(UnresolvedCommitDescriptor commit,
			MetricHistoryServiceQueryOptions parameters, ProjectStorageSystem projectStorageSystem, long timestamp) throws StorageException {
		// A descriptor with an empty branch name and timestamp Long.MAX_VALUE counts as not
		// supplied. It becomes a descriptor on the query's branch, or the project's default branch
		// if that is null, at the caller's fallback timestamp. A missing timestamp turns into 0
		// through orElse, so it does not match and is resolved normally.
		if (commit.getBranchName().isEmpty() && commit.getTimestamp().orElse(0L) == Long.MAX_VALUE) {
			String branch = parameters.getBranch();
			if (branch == null) {
				branch = getDefaultBranchName(projectStorageSystem);
			}
			return new CommitDescriptor(branch, timestamp);
		}
		// The CommitDescriptorIndex is passed as a supplier, so the resolve call decides whether
		// and when the index is opened.
		return UnresolvedCommitDescriptorUtils.resolve(commit,
				() -> projectStorageSystem.openProjectIndex(CommitDescriptorIndex.class, null));
	}

	// Copies each trend entry's timestamp and value array, in list order, so the result keeps the
	// sorted order.
	private static List<MetricTrendEntry> createResult(List<TrendEntry<Object[]>> elementHistory) {
		List<MetricTrendEntry> serializableElementHistory = new ArrayList<>();
		for (TrendEntry<Object[]> entry : elementHistory) {
			serializableElementHistory.add(new MetricTrendEntry(entry.timestamp(), entry.value()));
		}
		return serializableElementHistory;
	}

	/**
	 * Ensures that entries exist for the start and end timestamp.
	 */
	private static void addValueForBoundaries(UniformPath uniformPath, CommitDescriptor start, CommitDescriptor end,
			List<TrendEntry<Object[]>> elementHistory, IMetricRetrievalStrategy metricRetrievalStrategy)
			throws StorageException {

		// No boundary values are added for issue paths.
		if (uniformPath.isIssuePath()) {
			// For issue paths the history stays exactly as extracted, with no synthetic start or
			// end values.
			return;
		}

		// A start entry is added only for an explicit start (not 1), and only when the list is
		// empty or its first timestamp differs. For example, with start 7001 and a first entry at
		// 8000, the value as of 7001 is inserted at index 0.
		if (start.getTimestamp() != BEGINNING_OF_HISTORY && (elementHistory.isEmpty()
				|| elementHistory.get(0).timestamp() != start.getTimestamp())) {
			addTrendEntry(uniformPath, start, elementHistory, 0, metricRetrievalStrategy);
		}

		// An end entry is appended when the list is empty or its last timestamp differs from the
		// end.
		if (elementHistory.isEmpty()
				|| CollectionUtils.getLast(elementHistory).timestamp() != end.getTimestamp()) {
			CommitDescriptor endDescriptor = end;
			// An end later than the current clock, such as now plus the one-millisecond offset, is
			// clamped to the current time. The appended entry then carries the clamped timestamp.
			if (end.getTimestamp() > System.currentTimeMillis()) {
				endDescriptor = new CommitDescriptor(end.getBranchName(), DateTimeUtils.millisNow());
			}
			addTrendEntry(uniformPath, endDescriptor, elementHistory, elementHistory.size(), metricRetrievalStrategy);
		}
	}

	/** Adds a value at the given position in the element history. */
	private static void addTrendEntry(UniformPath uniformPath, CommitDescriptor commit,
			List<TrendEntry<Object[]>> elementHistory, int insertionPos,
			IMetricRetrievalStrategy metricRetrievalStrategy) throws StorageException {

		// Reads the path's metric directory entry as it was at the given commit.
		MetricDirectoryEntry startEntry = metricRetrievalStrategy.getMetricDirectoryEntry(uniformPath,
				IndexUtils.createReadHistoryAccessOption(commit));

		// If no entry exists at that time, an entry holding the schema's default values stands in,
		// so the boundary still has a value array.
		if (startEntry == null) {
			MetricDirectorySchema metricDirectorySchema = metricRetrievalStrategy.getMetricDirectorySchema();
			startEntry = MetricDirectoryIndexSynchronizerBase
					.createMetricDirectoryEntryWithDefaultValue(uniformPath.toString(), metricDirectorySchema);
		}

		Object[] values = startEntry.getValues();
		// The entry takes the commit's timestamp, not the time at which the data was last written.
		TrendEntry<Object[]> trendEntry = new TrendEntry<>(commit.getTimestamp(), values);
		elementHistory.add(insertionPos, trendEntry);
	}

}
