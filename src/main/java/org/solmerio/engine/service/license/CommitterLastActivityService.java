/*
 * Reports how many committers were active over five time spans, as label and count pairs, to
 * callers with administrative access. Each request builds a fresh collector over the index layer,
 * fetches the counts once, and appends one entry per span in a fixed order.
 */
package org.solmerio.engine.service.license;

import com.melnevo.index.usage_data.EUserActivityPeriods;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.index.usage_data.UserCounts;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Service for reporting committer activity statistics. */
@Path("api/committer-activity-history")
public class CommitterLastActivityService extends ApiBase {

	/**
	 * Calculates and returns the number of committers who have been contributing
	 * in different durations
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns committer activity statistics.", tags = "License", description = "Returns the number of committers who have been contributing during different time durations.")
	public List<UsageDataCollector.UserActivity> calculateCommitterStatistics() throws StorageException {
		// A new collector is built on every call, so no counts are kept between requests.
		UsageDataCollector usageDataCollector = new UsageDataCollector(serviceInfo.getIndexLayer());

		// One call supplies all five counts, so every entry comes from the same collection run
		// rather than from separate queries.
		UserCounts userCounts = usageDataCollector.collectDeveloperCountInfo();
		List<UsageDataCollector.UserActivity> result = new ArrayList<>();
		// The list always has exactly five entries, shortest span first: day, week, month,
		// quarter, year.
		result.add(new UsageDataCollector.UserActivity(EUserActivityPeriods.LAST_DAY.getName(),
				userCounts.lastDay()));
		result.add(new UsageDataCollector.UserActivity(EUserActivityPeriods.LAST_WEEK.getName(),
				userCounts.lastWeek()));
		result.add(new UsageDataCollector.UserActivity(EUserActivityPeriods.LAST_MONTH.getName(),
				userCounts.lastMonth()));
		result.add(new UsageDataCollector.UserActivity(EUserActivityPeriods.LAST_QUARTER.getName(),
				userCounts.lastQuarter()));
		result.add(new UsageDataCollector.UserActivity(EUserActivityPeriods.LAST_YEAR.getName(), userCounts.lastYear()));

		return result;
	}
}
