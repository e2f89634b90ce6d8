package com.melnevo.service.testgap;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.index.external.update.ExternalResultsPartitionLastUpdateIndex;
import com.melnevo.index.testgap.CoverageSourceInfo;
import com.melnevo.index.testgap.MethodLastTestedIndex;
import com.melnevo.index.testgap.query.CoverageSourceFormParameters;
import com.melnevo.index.testgap.query.CoverageSourceParameterBase;
import com.melnevo.index.testgap.query.CoverageSourceQueryParameters;
import com.melnevo.index.testgap.query.TgaRequestUtils;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex;
import com.melnevo.index.testgap.trend.TestCoverageDeltaIndex.CoverageUploadTimeRange;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.index.shared.RepositoryLogEntryAggregate;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.engine.service.resource.TimeIntervalBasedServiceQueryOptions;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Provides a list of coverage sources whose coverage data can be used. Those are partitions within the current project
 * as well as other Melnevo projects of the same instance.
 */
@Path("api/projects/{project}/test-gaps/overview")
public class TgaOverviewService extends CrossAnnotationServiceBase {

	/**
	 * Returns a list of coverage sources (partitions + other projects) including the respective earliest and latest
	 * upload time as well as the respective commit messages
	 */
	@GET
	@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
	@Operation(summary = "Get coverage sources", description = "Retrieves information about coverage sources (partitions and cross-annotation projects), "
			+
			" respecting the given path.", tags = { "Test Gap Analysis" })
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	public List<CoverageSourceInfo> getCoverageSources(@BeanParam CoverageSourceQueryParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters) throws StorageException {
		// GET variant; the query parameters are handled exactly like the POST form parameters.
		return processRequest(coverageSourceParameters, timeIntervalParameters);
	}

	/**
	 * Variant of {@link #getCoverageSources(CoverageSourceQueryParameters, TimeIntervalBasedServiceQueryOptions)}
	 * allowing to send the parameter as POST form body.
	 */
	@POST
	@Operation(summary = "Get coverage sources", description = "Retrieves information about coverage sources " +
			"(partitions and cross-annotation projects), " + " respecting the given path.", tags = {
					"Test Gap Analysis" })
	@RequiresProjectPermission(value = EProjectPermission.VIEW)
	public List<CoverageSourceInfo> postCoverageSources(@BeanParam CoverageSourceFormParameters coverageSourceParameters,
			@BeanParam TimeIntervalBasedServiceQueryOptions timeIntervalParameters) throws StorageException {
		// Same processing as the GET variant; only the parameter binding differs.
		return processRequest(coverageSourceParameters, timeIntervalParameters);
	}

	/**
	 * Returns a list of coverage sources (partitions + other projects) including the respective earliest and latest
	 * upload time as well as the respective commit messages
	 */
	private List<CoverageSourceInfo> processRequest(CoverageSourceParameterBase coverageSourceParameters,
			TimeIntervalBasedServiceQueryOptions timeIntervalParameters) throws StorageException {
		// Checked first, so no index of another project is read without permission.
		checkCrossAnnotationPermissions(coverageSourceParameters);

		// Only the baseline timestamp is needed. The end commit is kept whole because its branch
		// is also used for history access and log lookups.
		long baselineTimestamp = timeIntervalParameters.resolveBaselineCommit(this::openCommitDescriptorIndex)
				.getTimestamp();

		CommitDescriptor endCommit = timeIntervalParameters.resolveEndCommit(this::openCommitDescriptorIndex);

		// Current-project partitions come first, then cross-annotation projects.
		List<CoverageSourceInfo> resultList = new ArrayList<>();
		resultList.addAll(getCurrentProjectCoverageSources(baselineTimestamp, endCommit, coverageSourceParameters));
		resultList.addAll(getCrossAnnotatedCoverageSources(baselineTimestamp, endCommit, coverageSourceParameters));
		return resultList;
	}

	private List<CoverageSourceInfo> getCurrentProjectCoverageSources(long baselineTimestamp, CommitDescriptor endCommit,
			CoverageSourceParameterBase coverageParameters) throws StorageException {
		// The last-update and method-last-tested indexes are read as of the end commit's branch
		// and timestamp.
		HistoryAccessOption historyAccessOption = HistoryAccessOption.readTimestamp(endCommit.getBranchName(),
				endCommit.getTimestamp());

		// Opened without a history access option, unlike the two indexes below.
		TestCoverageDeltaIndex testCoverageDeltaIndex = openProjectIndex(TestCoverageDeltaIndex.class, null);
		ExternalResultsPartitionLastUpdateIndex lastUpdateIndex = openProjectIndex(
				ExternalResultsPartitionLastUpdateIndex.class, historyAccessOption);

		List<CoverageSourceInfo> resultList = new ArrayList<>();
		MethodLastTestedIndex methodLastTestedIndex = openProjectIndex(MethodLastTestedIndex.class, historyAccessOption);

		// We send the customer requested partitions to the TestCoverageDeltaIndex, but always show all partitions the
		// customer has actually uploaded coverage for. So it is easy to detect if a customer accidentally mistyped a
		// partition name.
		List<String> partitions = coverageParameters.getPartitions(methodLastTestedIndex);

		Map<String, CoverageUploadTimeRange> timeRangePerPartition = loadUploadTimeRangePerPartition(baselineTimestamp,
				endCommit, partitions, testCoverageDeltaIndex, lastUpdateIndex);

		// The map comes from a HashMap with no order, so entries are sorted by partition name for
		// a stable result.
		for (Entry<String, CoverageUploadTimeRange> timeRangeInPartition : CollectionUtils
				.sort(timeRangePerPartition.entrySet(), Entry.comparingByKey())) {
			resultList.add(createCoverageSourceInfo(endCommit, timeRangeInPartition.getValue(),
					timeRangeInPartition.getKey(),
					/* is cross annotation project? */false));
		}
		return resultList;
	}

	private List<CoverageSourceInfo> getCrossAnnotatedCoverageSources(long baselineTimestamp,
			CommitDescriptor endCommit, CoverageSourceParameterBase coverageParameters) throws StorageException {
		// Each cross-annotation project becomes a single entry named by its project id,
		// aggregating all of its partitions. Entries appear in the order of
		// crossAnnotationIndexes.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
		Collection<PublicProjectId> crossAnnotationProjects = coverageParameters.getCrossAnnotationProjects(projectIndex);

		PairList<PublicProjectId, TestCoverageDeltaIndex> crossAnnotationIndexes = TgaRequestUtils
				.getCrossAnnotationIndexes(crossAnnotationProjects, TestCoverageDeltaIndex.class,
						serviceInfo.getIndexLayer());

		List<CoverageSourceInfo> resultList = new ArrayList<>();

		for (int i = 0; i < crossAnnotationIndexes.size(); i++) {
			TestCoverageDeltaIndex index = crossAnnotationIndexes.getSecond(i);
			resultList.add(createCoverageSourceInfo(endCommit,
					index.getCoverageUploadTimeRangesForAllPartitions(baselineTimestamp, endCommit.getTimestamp()),
					crossAnnotationIndexes.getFirst(i).toString(),
					/* is cross annotation project? */true));
		}

		return resultList;
	}

	/**
	 * Loads the upload time-range of all partitions containing method coverage in the given time range. We always
	 * return all partitions of the current project having - at any point in time - test coverage uploaded in order to
	 * be able to detect typos when users specify the partitions for which they want to query data.
	 */
	@VisibleForTesting
	public static Map<String, CoverageUploadTimeRange> loadUploadTimeRangePerPartition(long queryStartTimestamp,
			CommitDescriptor queryEndCommit, List<String> coveragePartitions,
			TestCoverageDeltaIndex testCoverageDeltaIndex,
			ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex) throws StorageException {
		List<String> allPartitions = new ArrayList<>(coveragePartitions);
		for (String uploadedPartition : testCoverageDeltaIndex.getAllKeys()) {
			if (!allPartitions.contains(uploadedPartition)) {
				allPartitions.add(uploadedPartition);
			}
		}
		Map<String, CoverageUploadTimeRange> timeRangeByPartition = testCoverageDeltaIndex
				.getCoverageUploadTimeRangesByPartition(queryStartTimestamp, queryEndCommit.getTimestamp(),
						allPartitions);
		Map<String, Long> newestUploadTimestampByPartition = loadNewestUploadsByPartition(allPartitions,
				externalResultsPartitionLastUpdateIndex);

		Map<String, CoverageUploadTimeRange> uploadTimeRangeByPartition = new HashMap<>();
		// The result holds one entry per requested or uploaded partition; duplicate names collapse
		// into one key.
		for (String currentPartition : allPartitions) {
			CoverageUploadTimeRange partitionTimeRange = timeRangeByPartition.get(currentPartition);
			// A partition without a last-update entry yields an empty Optional, and its time range
			// is then left unchanged.
			Optional<Long> newestUploadTimestamp = Optional
					.ofNullable(newestUploadTimestampByPartition.get(currentPartition));

			// We don't want to show an upload which was done after the user asked for its coverage data (especially when
			// using time-range-based queries this seems highly unintuitive!)
			if (newestUploadTimestamp.isPresent() && isBetween(queryStartTimestamp, newestUploadTimestamp.get(),
					queryEndCommit.getTimestamp())) {
				// Bounds are inclusive. With a start of 1000 and an end of 2000, a newest upload
				// at 2000 is added, but one at 2500 is not.
				partitionTimeRange.addCoverageUploadTimestamp(newestUploadTimestampByPartition.get(currentPartition));
			}

			uploadTimeRangeByPartition.put(currentPartition, partitionTimeRange);
		}

		return uploadTimeRangeByPartition;
	}

	/**
	 * Inclusive on both ends.
	 */
	private static boolean isBetween(long lowerBound, long between, long upperBound) {
		return lowerBound <= between && between <= upperBound;
	}

	/**
	 * Keeps only requested partitions that the last-update index knows. The timestamp is taken
	 * from each partition's last update commit.
	 */
	private static Map<String, Long> loadNewestUploadsByPartition(List<String> partitions,
			ExternalResultsPartitionLastUpdateIndex externalResultsPartitionLastUpdateIndex) throws StorageException {
		Map<String, CommitDescriptor> partitionToLastUpdateMap = externalResultsPartitionLastUpdateIndex
				.getPartitionToLastUpdateMap();
		Map<String, Long> lastTimestampPerPartition = new HashMap<>();

		for (Entry<String, CommitDescriptor> lastCommitPerPartition : partitionToLastUpdateMap.entrySet()) {
			if (!partitions.contains(lastCommitPerPartition.getKey())) {
				continue;
			}
			lastTimestampPerPartition.put(lastCommitPerPartition.getKey(),
					lastCommitPerPartition.getValue().getTimestamp());
		}
		return lastTimestampPerPartition;
	}

	/**
	 * The repository log is that of the current project, even for cross-annotation entries.
	 */
	private CoverageSourceInfo createCoverageSourceInfo(CommitDescriptor endCommit,
			CoverageUploadTimeRange currentSummaryStatistics, String partition, boolean isCrossAnnotationProject)
			throws StorageException {
		RepositoryLogIndex logIndex = openProjectIndex(RepositoryLogIndex.class, null);

		long firstTimestamp = currentSummaryStatistics.getOldestUploadTimestamp();
		long lastTimestamp = currentSummaryStatistics.getNewestUploadTimestamp();
		String firstMessage = "";
		String lastMessage = "";

		// Commit messages are looked up only when at least one upload exists; otherwise both
		// messages stay empty.
		if (!currentSummaryStatistics.hasNoCoverageUpload()) {
			// Looked up on the end commit's branch at the upload timestamp. If there is no entry
			// on that branch, the result is null, reported as an upload to another branch.
			RepositoryLogEntryAggregate logEntryFirst = logIndex
					.getEntry(new CommitDescriptor(endCommit.getBranchName(), firstTimestamp));
			firstMessage = determineCoverageMessage(logEntryFirst, isCrossAnnotationProject);
			RepositoryLogEntryAggregate logEntryLast = logIndex
					.getEntry(new CommitDescriptor(endCommit.getBranchName(), lastTimestamp));
			lastMessage = determineCoverageMessage(logEntryLast, isCrossAnnotationProject);
		}

		return new CoverageSourceInfo(partition, firstTimestamp, lastTimestamp, isCrossAnnotationProject, firstMessage,
				lastMessage);
	}

	private static String determineCoverageMessage(RepositoryLogEntryAggregate logEntry,
			boolean isCrossAnnotationProject) {
		// Checked before the null test: timestamps of another project's uploads do not belong to
		// this project's log, so its entry is ignored.
		if (isCrossAnnotationProject) {
			return "Upload for other project";
		} else if (logEntry == null) {
			return "Upload to other branch";
		}
		return logEntry.getMessage();
	}

}
