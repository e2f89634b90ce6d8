/*
 * Builds per-method usage entries for a path prefix over a commit interval. Counts come from the
 * method usage count index at the baseline commit and at the end commit, while method descriptions
 * are read at the end commit only. Each method's executions are its end count minus its baseline
 * count. Subclasses call createRelevantUsageInfos with commits they have resolved themselves.
 */
package com.melnevo.service.usage;

import com.melnevo.index.testgap.AssociatedMethodInfo;
import com.melnevo.index.testgap.MethodInfoIndex;
import com.melnevo.index.testgap.abap.UsageInfo;
import com.melnevo.index.usage.MethodUsageCountIndex;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.resource.ContainerIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.resource.ResourceServiceUtils;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * Base class for code usage services such as
 * {@link UsageCsvDownloadService}
 */
public abstract class UsageServiceBase extends ApiBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Creates the relevant {@link UsageInfo} entries
	 */
	protected List<UsageInfo> createRelevantUsageInfos(UniformPath uniformPath,
													   CommitDescriptor baseline, CommitDescriptor end) throws StorageException {
		// Rejected before any index is opened; BadRequestException surfaces as an HTTP 400.
		if (uniformPath.isArchitecturePath()) {
			throw new BadRequestException("Architecture paths are not supported yet.");
		}

		List<UsageInfo> usageInfos = new ArrayList<>();

		// Both maps are keyed by method id, and a missing id counts as zero below, so a method
		// first counted after the baseline gets its full end count.
		Map<String, Long> startCounts = getUsageCounts(uniformPath.toString(), baseline);
		Map<String, Long> endCounts = getUsageCounts(uniformPath.toString(), end);

		// Only methods present at the end commit get an entry, so methods gone by then drop out
		// even if the baseline has counts for them.
		List<AssociatedMethodInfo> methodInfos = loadMethodInfos(uniformPath, end);
		for (AssociatedMethodInfo methodInfo : methodInfos) {
			String methodId = methodInfo.getKey();
			long endCount = endCounts.getOrDefault(methodId, 0L);
			long startCount = startCounts.getOrDefault(methodId, 0L);

			// Negative counts are only logged, not rejected, and still go into the subtraction
			// below.
			if (startCount < 0) {
				LOGGER.error("Unexpected negative method usage count " + startCount + " at baseline commit " + baseline
						+ " for method: " + methodInfo);
			}
			if (endCount < 0) {
				LOGGER.error("Unexpected negative method usage count " + endCount + " at end commit " + end
						+ " for method: " + methodInfo);
			}

			long executions = endCount - startCount;
			// Example: baseline 10 and end 4 give -6, so executions becomes 4; baseline 3 and end
			// 8 give 5. A negative end count is clamped to 0 only in this branch.
			if (executions < 0) {
				// counts decreased since the baseline, so fall back to the end count
				executions = Math.max(endCount, 0);
			}
			usageInfos.add(
					new UsageInfo(methodInfo.getUniformPath(), methodInfo.getAssociatedRegion(), executions, methodInfo));
		}
		return usageInfos;
	}

	private List<AssociatedMethodInfo> loadMethodInfos(UniformPath uniformPath, CommitDescriptor end)
			throws StorageException {
		HistoryAccessOption historyAccessOption = IndexUtils.createReadHistoryAccessOption(end);
		MethodInfoIndex infoIndex = openProjectIndex(MethodInfoIndex.class, historyAccessOption);
		ContainerIndex containerIndex = openProjectIndex(ContainerIndex.class, "dir",
				historyAccessOption);
		// The method lookup uses this container-aware prefix from the dir index, while the count
		// lookups use the raw path string.
		String pathPrefixWithSlash = ResourceServiceUtils.getUniformPathPrefixContainerAware(containerIndex,
				uniformPath.toString());
		return infoIndex.getMethodInfosForPathPrefix(pathPrefixWithSlash);
	}

	private Map<String, Long> getUsageCounts(String uniformPath, CommitDescriptor commit) throws StorageException {
		// Opened at the commit's branch and timestamp, so each call sees the counts as they stood
		// at that commit.
		MethodUsageCountIndex countIndex = openProjectIndex(MethodUsageCountIndex.class,
				HistoryAccessOption.readTimestamp(commit.getBranchName(), commit.getTimestamp()));
		return countIndex.getEntriesStartingWith(uniformPath).toMap();
	}

}
