package org.solmerio.engine.index.run.worker;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.performance.PerformanceMetricsEntry;
import org.solmerio.engine.index.run.performance.PerformanceMetricsIndex;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.index.run.shutdown.ShutdownManagerAwareThread;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Heartbeat of a worker cluster: regularly refreshes the {@link WorkerClusterStatus} of this
 * process (loads, job queue size) and stores it in the {@link WorkerIndex}, where other processes
 * and the services read it. Entries that are not refreshed age out. Once a minute it also adds the
 * number of revisions the scheduler completed to the performance trend ({@link PerformanceMetricsIndex}).
 */
public class ClusterStatusThread extends ShutdownManagerAwareThread {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Time between two heartbeats; well below {@link WorkerIndex#ONE_OF_MANY_NODES_MAX_AGE}. */
	private static final Duration HEARTBEAT_INTERVAL = Duration.ofSeconds(10);

	/** Time between two entries of the performance trend. */
	private static final Duration METRICS_INTERVAL = Duration.ofMinutes(1);

	/** The status to refresh and store. */
	private final WorkerClusterStatus status;

	/** Access to the stored statuses. */
	private final WorkerIndex.WorkerClusterStatusAccess statusAccess;

	/** The scheduling data providing the job queue size. */
	private final SchedulingData schedulingData;

	/** The index of the performance trend. */
	private final PerformanceMetricsIndex performanceMetricsIndex;

	/** Time of the last entry of the performance trend. */
	private long lastMetricsTimestamp = System.currentTimeMillis();

	/** Constructor; stores the status once right away. */
	public ClusterStatusThread(WorkerClusterStatus status, IndexLayer indexLayer, SchedulingData schedulingData)
			throws StorageException {
		this.status = status;
		this.schedulingData = schedulingData;
		this.statusAccess = indexLayer.openGlobalIndex(WorkerIndex.class).getWorkerClusterStatusAccess();
		this.performanceMetricsIndex = indexLayer.openGlobalIndex(PerformanceMetricsIndex.class);
		setName("Melnevo Cluster Status");
		setDaemon(true);
		persistStatus();
	}

	/** {@inheritDoc} */
	@Override
	protected void loop() {
		try {
			Thread.sleep(HEARTBEAT_INTERVAL.toMillis());
		} catch (InterruptedException e) {
			prepareExit();
			return;
		}
		try {
			persistStatus();
			persistMetricsIfDue();
		} catch (StorageException e) {
			LOGGER.error("Could not store worker cluster status: " + e.getMessage(), e);
		}
	}

	/** Stores the revisions completed in the last interval in the performance trend, once an interval has passed. */
	private void persistMetricsIfDue() throws StorageException {
		long now = System.currentTimeMillis();
		if (now - lastMetricsTimestamp < METRICS_INTERVAL.toMillis()) {
			return;
		}
		lastMetricsTimestamp = now;
		long completedRevisions = schedulingData.getCompletedRevisionSupport().takeCompletedRevisions();
		performanceMetricsIndex.addEntry(new PerformanceMetricsEntry(now, completedRevisions), status.getProcessId());
	}

	/** Refreshes and stores the status. */
	private void persistStatus() throws StorageException {
		status.prepareDataForPersistence(schedulingData.getOverallJobQueueSize());
		statusAccess.persistClusterStatus(status);
	}
}
