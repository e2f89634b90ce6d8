package org.solmerio.engine.service.resource;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresProjectPermission;
import org.solmerio.engine.service.api.cache.Cache;
import org.solmerio.engine.service.api.cache.RequestContributor;
import org.solmerio.engine.service.api.cache.etag.contributor.AnalysisStateContributor;
import org.solmerio.engine.service.permissions.roles.EProjectPermission;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Service that retrieves the full commits for timestamps in a metric history trend.
 */
@Cache(maxAge = 1, eTagContributors = { AnalysisStateContributor.class, RequestContributor.class })
@Path("api/projects/{project}/metrics/history/commits")
public class MetricHistoryCommitsService extends ApiBase {

	/**
	 * Retrieves the full commits for a list of timestamps according to the time range settings.
	 */
	@GET
	@Operation(summary = "Get metric history commits", description = "Returns the full commits (with branch name) for points in time of a metric history trend", tags = {
			"Metrics" }, responses = { @ApiResponse(responseCode = "400", description = "Invalid timestamp provided.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	public List<CommitDescriptor> getMetricHistoryCommits(@BeanParam MetricHistoryServiceQueryOptions parameters,
			@Parameter(description = "The timestamps to look up.") @QueryParam("timestamp") List<Long> timestamps)
			throws StorageException {
		CommitDescriptor endCommit = MetricHistoryService.getEndCommit(parameters, getProjectStorageSystem(),
				DateTimeUtils.millisNow());

		// Only commits in the first-parent history up to the end commit are considered, merged branches are not
		CommitDescriptorIndex commitDescriptorIndex = openCommitDescriptorIndex();

		// The end commit might not be an actual commit, so use the first actual commit for history lookup
		CommitDescriptor realEnd = commitDescriptorIndex.getFirstActualCommitBeforeOrAt(endCommit, 0L).orElse(endCommit);
		List<CommitDescriptor> relevantCommits = new ArrayList<>(commitDescriptorIndex.getCommitHistoryWithFirstParentCommits(realEnd,
				0L));
		// The commit history is sorted by commit time descending
		Collections.reverse(relevantCommits);

		String defaultBranchName = commitDescriptorIndex.getDefaultBranchName();
		List<CommitDescriptor> result = new ArrayList<>();
		for (long timestamp : timestamps) {
			try {
				result.add(lookupTimestampForTrend(timestamp, relevantCommits, defaultBranchName));
			} catch (NumberFormatException e) {
				throw new BadRequestException("Not a valid timestamp: " + timestamp);
			}
		}
		return result;
	}

	/**
	 * Looks up the commit for a commit timestamp. Checks if the timestamp matches a real commit. Otherwise, finds the
	 * commit before this timestamp and returns a commit with the timestamp replaced by the requested timestamp. If
	 * the timestamp is before the first commit, uses the default branch name to denote this special case.
	 */
	private static CommitDescriptor lookupTimestampForTrend(long timestamp, List<CommitDescriptor> commits,
			String defaultBranchName) {
		int index = Collections.binarySearch(commits, CommitDescriptor.createUnbranchedDescriptor(timestamp),
				Comparator.comparingLong(CommitDescriptor::getTimestamp));
		if (index >= 0) {
			return commits.get(index);
		}

		index = -index - 1;
		if (index == 0) {
			return new CommitDescriptor(defaultBranchName, timestamp);
		}
		String branchName = commits.get(index - 1).getBranchName();
		return new CommitDescriptor(branchName, timestamp);
	}

}
