package org.solmerio.engine.service.handler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.UserAgentsIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Records statistics concerning usage of the service, such as last active time for users or service call load per time
 * unit.
 * <p>
 * Data is kept in memory and flushed regularly into the respective indices. To minimize storage writing load, the trade
 * off between data loss risk and storage load has been deliberately decided in favor of storage load in this case: User
 * activity is only stored granularly, e.g., every minute.
 */
public class ServiceStatisticsRecorder {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Service call counter, increased for every service call. */
	private final AtomicInteger serviceCallCount = new AtomicInteger();

	/** Map of last active time for users. */
	private final Map<String, Long> userLastActiveTime = new HashMap<>();

	/** Last active user index */
	private final UserLastActivityIndex lastActivityIndex;

	/** Project index */
	private final ProjectIndex projectIndex;

	/** Service load index */
	private final ServiceLoadIndex serviceLoadIndex;

	/** User agents index */
	private final UserAgentsIndex userAgentsIndex;

	/** Recurring task for persisting service statistic data. */
	private final Timer persisterTimer;

	/** Project user activity index */
	private final ProjectUserActivityIndex projectUserActivityIndex;

	/**
	 * Stores user IDs grouped by the corresponding project for which they accessed data. Internal project ids are not
	 * recorded.
	 */
	private final SetMap<PublicProjectId, String> userActivity = new SetMap<>();

	/**
	 * Maps (user {@link String}, user agent {@link String}) tuples to a time stamp ({@link Long}). This is used to keep track of
	 * user agents that have been detected for specific  user IDs and writes them to the {@link #userAgentsIndex}, which is used to compute service 
	 * user statistics.
	 */
	private final TwoDimHashMap<String, String, Long> userAgents = new TwoDimHashMap<>();

	/**
	 * 
	 * @param serviceLoadIndex
	 *            service load index
	 * @param lastActivityIndex
	 *            last activity index
	 * @param projectUserActivityIndex
	 *            project-user activity index
	 * @param projectIndex
	 *            project index
	 * @param userAgentsIndex
	 *            user agents index
	 */
	/* package */ ServiceStatisticsRecorder(ServiceLoadIndex serviceLoadIndex, UserLastActivityIndex lastActivityIndex,
			ProjectUserActivityIndex projectUserActivityIndex, ProjectIndex projectIndex,
			UserAgentsIndex userAgentsIndex) {
		this.lastActivityIndex = lastActivityIndex;
		this.serviceLoadIndex = serviceLoadIndex;
		this.projectUserActivityIndex = projectUserActivityIndex;
		this.projectIndex = projectIndex;
		this.userAgentsIndex = userAgentsIndex;

		// persist statistics every minute, wipe expired user agent data every hour
		persisterTimer = new Timer(true);
		// The daemon timer does not keep the JVM alive. Both tasks share its single thread, so a
		// slow persist run delays the wipe. Each task first runs after one minute; persisting then
		// repeats every minute and wiping every hour.
		persisterTimer.scheduleAtFixedRate(new StatisticsPersisterTask(), DurationUtils.ONE_MINUTE.toMillis(),
				DurationUtils.ONE_MINUTE.toMillis());
		persisterTimer.scheduleAtFixedRate(new StatisticsWiperTask(), DurationUtils.ONE_MINUTE.toMillis(),
				DurationUtils.ONE_HOUR.toMillis());
	}

	/**
	 * Records access for the given user ID. In-memory only, frequently persisted to index. For a non-{@code null}
	 * public project ID, the access is also stored in the {@link #userActivity} such that it can be persisted to the
	 * respective project-wise activity index. If the given project is {@code null}, the access will not be stored
	 * separately.
	 */
	public void updateUserAccess(IProjectId projectId, String username) {
		long currentTimeMillis = System.currentTimeMillis();
		// Request threads write these maps while the timer thread reads and clears them, so every
		// access holds the map's own lock.
		synchronized (userLastActiveTime) {
			userLastActiveTime.put(username, currentTimeMillis);
		}

		if (projectId == null) {
			// current request does not require a project lookup or no project is given in request
			return;
		}

		// Only non-internal ids are recorded, and the cast relies on such ids being
		// PublicProjectId.
		synchronized (userActivity) {
			if (!projectId.isInternal()) {
				// internal project ids are not stored
				userActivity.add((PublicProjectId) projectId, username);
			}
		}
	}

	/**
	 *  Updates the user agent string for the given user ID. The current time stamp will be recorded. In-memory only, periodically
	 *  persisted to index. If user agent string is {@code null} or empty, {@code unknown} will be used. 
	 */
	public void updateUserAgent(String currentUserId, String userAgent) {

		CCSMAssert.isNotNull(currentUserId);

		synchronized (userAgents) {
			// Entries are keyed by user and agent, so a repeated pair only refreshes its time
			// stamp.
			userAgents.putValue(currentUserId,
					StringUtils.defaultIfNullOrEmpty(userAgent, "unknown"),
					System.currentTimeMillis());
		}

	}

	/** Increases the service call count metric by 1. */
	public void incServiceCalls() {
		serviceCallCount.incrementAndGet();
	}

	/**
	 * Task that persists service statistics in regular intervals, e.g., service call count per minute or last active
	 * time.
	 */
	private class StatisticsPersisterTask extends TimerTask {

		@Override
		public void run() {
			// The steps run in this order. A StorageException skips the later steps until the next
			// run. Counts or entries already taken from memory by the failing step are not put
			// back.
			try {
				persistServiceCallCount();
				persistAndCleanLastAccessTime();
				persistProjectActivity();
				persistUserAgentStatistics();
			} catch (StorageException e) {
				LOGGER.error("Could not persist service statistics: " + e.getMessage(), e);
			}
		}

		/** Sets the new amount of service calls in the index. */
		private void persistServiceCallCount() throws StorageException {
			// Reading and resetting happen in one atomic step, so calls counted during the index
			// write go into the next interval.
			int serviceCalls = serviceCallCount.getAndSet(0);
			serviceLoadIndex.updateServiceCalls(System.currentTimeMillis(), serviceCalls);
		}

		/** Persists the recorded user agents and clears them. */
		private void persistUserAgentStatistics() throws StorageException {

			TwoDimHashMap<String, String, Long> userAgentsCopy = new TwoDimHashMap<>();

			// The maps are copied and cleared under the lock, so the slower index write runs
			// without blocking request threads.
			synchronized (userAgents) {
				userAgentsCopy.putAll(userAgents);
				userAgents.clear();
			}

			userAgentsIndex.updateUserAgents(userAgentsCopy);
		}

		/**
		 * Persists the last access times and removes all entries whose last access is older than one minute.
		 */
		private void persistAndCleanLastAccessTime() throws StorageException {
			// Example: at 120000 ms the cutoff is 60000. An entry from 59999 is still written in
			// this run and then removed. Users active within the last minute stay and are written
			// again next run.
			long entryCutoff = System.currentTimeMillis() - DurationUtils.ONE_MINUTE.toMillis();

			PairList<String, Long> values;
			synchronized (userLastActiveTime) {
				values = new PairList<>(userLastActiveTime);
				List<String> removeKeys = CollectionUtils.filterAndMap(userLastActiveTime.entrySet(),
						entry -> entry.getValue() < entryCutoff, Map.Entry::getKey);
				CollectionUtils.removeAll(userLastActiveTime.keySet(), removeKeys);
			}

			lastActivityIndex.setValues(values);
		}

		/**
		 * Resets the project activity and stores the old values for all public ids of the respective projects.
		 */
		private void persistProjectActivity() throws StorageException {

			long timestamp = System.currentTimeMillis();
			SetMap<PublicProjectId, String> userActivityCopy;

			synchronized (userActivity) {
				userActivityCopy = new SetMap<>(userActivity);
				userActivity.clear();
			}

			// Activity is recorded once for every public id of the resolved project, under the
			// same time stamp. Users of projects that no longer resolve are dropped.
			for (PublicProjectId projectId : userActivityCopy.getKeys()) {
				Optional<ProjectInfo> projectInfo = projectIndex.tryResolveProject(projectId);

				// the project may no longer exist
				if (projectInfo.isEmpty()) {
					continue;
				}
				for (PublicProjectId projectKey : projectInfo.get().getPublicIds()) {
					projectUserActivityIndex.recordActivity(projectKey, userActivityCopy.getCollection(projectId),
							timestamp);
				}
			}

		}
	}

	/** TimerTask that wipes the obsolete data from the {@link #userAgentsIndex}. */
	private class StatisticsWiperTask extends TimerTask {

		@Override
		public void run() {
			try {
				userAgentsIndex.wipeExpiredData();
			} catch (StorageException e) {
				LOGGER.error("Could not wipe outdated service statistics: " + e.getMessage(), e);
			}
		}
	}

}
