/*
 * Gathers numeric health figures for the server, each constant standing for one group of figures.
 * Every constant overrides reportMetrics to read global indexes or static state from the supplied
 * service info and return name/value pairs, built with PairList.from for the first pair and add
 * for the rest. Callers join the group's name prefix with each pair name to form the full metric
 * name. An empty pair name, as VERSION returns, means the prefix alone names the metric. The
 * constants hold no mutable state.
 */
package com.melnevo.service.system.health;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.index.usage_data.UsageDataCollector;

import java.time.Period;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.worker.WorkerClusterStatus;
import org.solmerio.engine.index.run.worker.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.IMelnevoServiceInfo;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DurationUtils;

/** Performs monitoring for the Melnevo server. */
public enum ESystemHealthMetric {

	/** General information about the workers. */
	WORKERS("workers") {
		@Override
		public PairList<String, Double> reportMetrics(IMelnevoServiceInfo serviceInfo) throws StorageException {
			WorkerIndex workerIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(WorkerIndex.class);
			// Each status covers a group of workers, so both the counts and the loads are summed
			// over all of them.
			List<WorkerClusterStatus> statuses = workerIndex.getWorkerClusterStatusAccess().listAll();
			int workerCount = 0;
			double utilizationSum = 0;
			for (WorkerClusterStatus status : statuses) {
				workerCount += status.getWorkerCount();
				utilizationSum += status.getWorkerLoad();
			}

			PairList<String, Double> metrics = PairList.from("count", (double) workerCount);
			// The summed load is divided by the total worker count, and max(1, …) keeps the
			// divisor at least 1 when there are no workers. Example: statuses with counts 3 and 1
			// and loads 1.5 and 0.5 give count 4 and load 2.0 / 4 = 0.5.
			metrics.add("load", utilizationSum / Math.max(1, workerCount));
			return metrics;
		}
	},

	/** General information about users. */
	USERS("users") {
		@Override
		public PairList<String, Double> reportMetrics(IMelnevoServiceInfo serviceInfo) throws StorageException {
			int licensedUsers = 0;
			// Without a license, the licensed count stays 0 rather than failing.
			if (LicenseManager.getInstance().getLicense() != null) {
				licensedUsers = LicenseManager.getInstance().getLicense().getNumUsers();
			}
			UserIndex userIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(UserIndex.class);
			PairList<String, Double> metrics = PairList.from("licensed", (double) licensedUsers);
			metrics.add("enabled", (double) userIndex.getEnabledUserCount());

			UserLastActivityIndex lastActivityIndex = serviceInfo.getGlobalStorageSystem()
					.openGlobalIndex(UserLastActivityIndex.class);
			// Only the timestamps are kept. The same list feeds all three activity windows below,
			// so the index is read once.
			List<Long> lastActivityTimestamps = lastActivityIndex.getAllEntries().extractSecondList();
			metrics.add("active.last-day",
					(double) UsageDataCollector.calculateActiveUsers(Period.ofDays(1), lastActivityTimestamps));
			metrics.add("active.last-month",
					(double) UsageDataCollector.calculateActiveUsers(DurationUtils.ONE_MONTH, lastActivityTimestamps));
			metrics.add("active.last-year",
					(double) UsageDataCollector.calculateActiveUsers(DurationUtils.ONE_YEAR, lastActivityTimestamps));
			return metrics;
		}
	},

	/** General information about projects. */
	PROJECTS("projects") {
		@Override
		public PairList<String, Double> reportMetrics(IMelnevoServiceInfo serviceInfo) throws StorageException {
			ProjectIndex projectIndex = serviceInfo.getGlobalStorageSystem().openGlobalIndex(ProjectIndex.class);
			int projectCount = projectIndex.getAllProjectInfos().size();
			return PairList.from("count", (double) projectCount);
		}
	},

	/** Melnevo version. */
	VERSION("version") {
		@Override
		public PairList<String, Double> reportMetrics(IMelnevoServiceInfo serviceInfo) {
			// The empty name makes the prefix "version" the whole metric name.
			return PairList.from("", (double) EMelnevoVersion.CURRENT_VERSION.toMetric());
		}
	};

	/**
	 * Fixed per constant and used by both metric endpoints as the first part of each metric name.
	 */
	private final String namePrefix;

	ESystemHealthMetric(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	/**
	 * Returns the prefix to use in the metric name.
	 */
	public String getNamePrefix() {
		return namePrefix;
	}

	/** Reports the monitoring metrics. */
	public abstract PairList<String, Double> reportMetrics(IMelnevoServiceInfo serviceInfo)
			throws StorageException;

}
