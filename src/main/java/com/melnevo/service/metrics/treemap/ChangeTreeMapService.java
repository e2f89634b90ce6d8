/*
 * Serves a treemap of how often files changed between two commits below a requested uniform path.
 * The GET handler checks the area metric and turns the time range into start and end commits. It
 * counts changes per path through getChangeCount, hands the counts and both history options to a
 * ChangeTreeMapBuilder, and lays the resulting node tree out for the requested dimensions.
 * Counting first keeps only the commits typed as code or architecture changes. It then counts log
 * file entries per uniform path, or, for architecture artifact paths, maps each changed file onto
 * its treemap path before counting.
 */
package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.findings.DeltaAnalysisServiceBase;
import com.melnevo.service.metrics.treemap.builder.ChangeTreeMapBuilder;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.repository.RepositoryLogFileIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import org.solmerio.engine.index.resource.metrics.architecture.MetricsToArchitectureMetricsMappingIndex;
import org.solmerio.engine.index.shared.CommitAssociatedObjectBase;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ECommitType;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.index.shared.RepositoryLogFileEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceBase;
import org.solmerio.engine.service.resource.TimeRangeResourceServiceQueryOptions;
import org.solmerio.engine.service.resource.retrieval_strategy.IMetricRetrievalStrategy;
import org.solmerio.engine.service.resource.retrieval_strategy.MetricRetrievalStrategyFactory;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Computes a treemap for change-frequency.
 */
@Path("api/projects/{project}/change-treemap")
public class ChangeTreeMapService extends DeltaAnalysisServiceBase {

	/**
	 * The handler's order is fixed: validate, resolve the range, count changes, build the tree,
	 * then lay it out. A builder failure surfaces as a 500, while validation problems surface as a
	 * 400.
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get change treemap", tags = {
			"Delta" }, description = "Retrieves a treemap of change frequencies.", responses = {
					@ApiResponse(responseCode = "400", description = "Value for the area metric parameter must be positive."),
					@ApiResponse(responseCode = "400", description = "Neither start timestamp nor time range provided."),
					@ApiResponse(responseCode = "400", description = "Provided end timestamp is smaller than start timestamp.") })
	public TreeMapNode getChangeTreemap(
			@Parameter(description = "The index for the metric used to determine the area of the displayed nodes.") @QueryParam("area-metric") int areaMetric,
			@BeanParam TreemapDimensionQueryOptions treemapDimensions,
			@BeanParam TimeRangeResourceServiceQueryOptions timeRangeParameters) throws StorageException {
		// Zero is accepted; any negative index is rejected with a 400 before any storage or index
		// is opened.
		if (areaMetric < 0) {
			throw new BadRequestException("Value " + areaMetric + " for parameter area-metric must be positive");
		}

		TimeRangeResourceServiceBase.TimeRange range = createTimeRange(timeRangeParameters);
		// Both bounds get the same timestamp increment, and these shifted descriptors, not the raw
		// range ends, feed both the change counting and the builder's history options.
		CommitDescriptor start = range.getStart().cloneWithIncrementedTimestamp();
		CommitDescriptor end = range.getEnd().cloneWithIncrementedTimestamp();
		// The same path drives three things: which commits and entries are counted, which metric
		// retrieval strategy is picked, and which node becomes the treemap root.
		UniformPath uniformPath = timeRangeParameters.getUniformPath();
		// Keys are uniform path strings, or treemap paths for architecture artifacts, and values
		// are how many matching log entries were seen, so a path with no entries has no key at
		// all.
		Map<String, Integer> changeCount = getChangeCount(start, end, uniformPath);

		IMetricRetrievalStrategy metricRetrievalStrategy = MetricRetrievalStrategyFactory.getStrategy(uniformPath,
				getProjectStorageSystem(), getGlobalStorageSystem(), getUser());
		// Argument order matters: start history option, strategy, end history option, area metric
		// index, then the change counts.
		ChangeTreeMapBuilder changeTreeMapBuilder = new ChangeTreeMapBuilder(IndexUtils.createReadHistoryAccessOption(start),
				metricRetrievalStrategy, IndexUtils.createReadHistoryAccessOption(end), areaMetric, changeCount);
		TreeMapNode rootNode;
		try {
			rootNode = changeTreeMapBuilder.buildTreeMap(uniformPath);
		} catch (TreeMapBuilderException e) {
			// Wraps the builder's checked exception so the caller gets a 500 with the cause
			// attached.
			throw new InternalServerErrorException("Exception during creation of treemap.", e);
		}
		// The layout works on rootNode in place; the same object is returned with its rectangles
		// filled in for the requested dimension.
		new MixedTreeMapAlgorithm().layout(rootNode, treemapDimensions.getDimension());
		return rootNode;
	}

	private Map<String, Integer> getChangeCount(CommitDescriptor start, CommitDescriptor end, UniformPath path)
			throws StorageException {
		String uniformPath = path.toString();
		RepositoryLogFileIndex logFileIndex = IndexUtils.openRepositoryLogFileIndex(getProjectStorageSystem());

		// The commits in range for the path are narrowed by filterCommits to code or architecture
		// changes before any file entries are read.
		List<CommitDescriptor> commits = filterCommits(getRelevantCommits(start, end, uniformPath));

		// Architecture artifact paths take a separate route because their changed files must first
		// be translated to treemap paths.
		if (ArchitectureMetricsUtils.isArchitectureArtifactPath(uniformPath)) {
			return getChangeCountforArchitecturePath(end, uniformPath, logFileIndex, commits);
		} else {
			// Each log entry adds one to its own path, so a file touched in three kept commits
			// ends up with the value 3.
			CounterSet<String> result = new CounterSet<>();
			for (RepositoryLogFileEntry entry : logFileIndex.getEntriesByCommitsAndPath(commits, uniformPath)) {
				result.inc(entry.getUniformPath());
			}
			return result.toMap();
		}
	}

	/**
	 * Looks up the log entry aggregate for each commit, keeps those that pass
	 * isCodeOrArchitectureChange, and maps the survivors back to their commit descriptors.
	 */
	private List<CommitDescriptor> filterCommits(List<CommitDescriptor> commits) throws StorageException {
		RepositoryLogIndex repositoryLogIndex = openProjectIndex(RepositoryLogIndex.class, null);
		List<RepositoryLogEntryAggregate> repositoryLogEntries = repositoryLogIndex.getEntries(commits);
		return CollectionUtils.filterAndMap(repositoryLogEntries,
				ChangeTreeMapService::isCodeOrArchitectureChange, CommitAssociatedObjectBase::getCommit);
	}

	/**
	 * An entry whose type set is null is dropped. One that contains either accepted type is kept,
	 * even if other types are present too.
	 */
	private static boolean isCodeOrArchitectureChange(RepositoryLogEntryAggregate logEntry) {
		Set<ECommitType> commitTypes = logEntry.getCommitTypes();
		return commitTypes != null && (commitTypes.contains(ECommitType.CODE_COMMIT)
				|| commitTypes.contains(ECommitType.ARCHITECTURE_CHANGE));
	}

	private Map<String, Integer> getChangeCountforArchitecturePath(CommitDescriptor end, String uniformPath,
			RepositoryLogFileIndex logFileIndex, List<CommitDescriptor> commits) throws StorageException {
		// The mapping index is read at the end commit's branch and timestamp, so file-to-treemap
		// mappings reflect the state at the end of the range.
		MetricsToArchitectureMetricsMappingIndex mappingIndex = openProjectIndex(
				MetricsToArchitectureMetricsMappingIndex.class, HistoryAccessOption.readTimestamp(end.getBranchName(), end.getTimestamp()));
		Map<String, String> uniformPathToPathInTreemap = ArchitectureMetricsUtils.getRecursivePathMappings(mappingIndex,
				uniformPath);

		CounterSet<String> result = new CounterSet<>();
		// Entries are not filtered by path here. Membership in the mapping decides which files
		// count, and files without a mapping are ignored.
		for (RepositoryLogFileEntry entry : logFileIndex.getEntriesByCommits(commits)) {
			if (uniformPathToPathInTreemap.containsKey(entry.getUniformPath())) {
				// Several files mapped to the same treemap path add up. For example, two files
				// each changed once under one mapped path give that path a count of 2.
				result.inc(uniformPathToPathInTreemap.get(entry.getUniformPath()));
			}
		}
		return result.toMap();
	}

}
