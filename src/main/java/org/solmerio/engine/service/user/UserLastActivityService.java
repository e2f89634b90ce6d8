/*
 * Serves two REST endpoints on user activity. The GET endpoint reads every stored last-activity
 * timestamp and, for each pair in ServiceLoadService.REPORT_DURATIONS, asks UsageDataCollector for
 * an active-user figure, returning one result per pair in the list's order. The POST endpoint
 * collects unique users of the given projects, or of all primary projects when the set is empty,
 * within a window from three months ago to one day ahead. It returns them sorted and without
 * duplicates.
 */
package org.solmerio.engine.service.user;

import com.melnevo.index.usage_data.UsageDataCollector;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import java.time.Instant;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.handler.ServiceLoadService;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Calculates user activity statistics about last user activities per time duration.
 */
@Path("api/user-activity-history")
public class UserLastActivityService extends ApiBase {

	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Returns user activity statistics.", tags = "Users", description = "Returns the number of users who have been active during different time durations.")
	public List<UsageDataCollector.UserActivity> calculateActiveUsersStatistics() throws StorageException {
		UserLastActivityIndex lastActivityIndex = openGlobalIndex(UserLastActivityIndex.class);

		// Only the second element of each stored pair is kept, so the counting works on bare
		// timestamps.
		List<Long> lastActivityTimestamps = lastActivityIndex.getAllEntries().extractSecondList();

		List<UsageDataCollector.UserActivity> result = new ArrayList<>();
		// The loop index pairs getFirst(i) with getSecond(i) of the same entry, so result position
		// i belongs to duration pair i.
		for (int i = 0; i < ServiceLoadService.REPORT_DURATIONS.size(); i++) {
			result.add(UsageDataCollector.calculateActiveUsers(ServiceLoadService.REPORT_DURATIONS.getFirst(i),
					ServiceLoadService.REPORT_DURATIONS.getSecond(i),
					lastActivityTimestamps));
		}
		return result;
	}

	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns active users (anonymized) for the given primary project IDs", tags = "License", description = "For the given primary project IDs, returns all users (anonymized) of the last 3 months that contribute to the license volume. If an empty list is provided, all projects will be included.")
	public List<String> getActiveUsersForProjects(
			@RequestBody(required = true) Set<String> projectIds)
			throws StorageException {
		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class);
		Collection<PublicProjectId> publicProjectIds;
		// An empty request set selects every primary project rather than none.
		if (projectIds.isEmpty()) {
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			publicProjectIds = projectIndex.getAllPrimaryPublicProjectIds();
		} else {
			publicProjectIds = PublicProjectId.of(projectIds);
		}

		// Three calendar months are subtracted in the zoned time, so the span follows month
		// lengths rather than a fixed day count.
		Instant startTimestamp = DateTimeUtils.zonedNow().minus(Period.ofMonths(3)).toInstant();
		// The end lies one day past now, so the window also covers the current moment.
		Instant endTimestamp = DateTimeUtils.zonedNow().plusDays(1).toInstant();

		// Collecting into a set counts a user active in several projects only once.
		Set<String> activeUsers = new HashSet<>();
		for (PublicProjectId projectID : publicProjectIds) {
			activeUsers.addAll(projectUsersIndex.getUniqueUsers(projectID, startTimestamp, endTimestamp));
		}

		// Natural string order gives the same output for the same users on every call.
		return activeUsers.stream().sorted().toList();
	}

}
