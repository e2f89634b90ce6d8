package org.solmerio.engine.index.run.worker;

import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.index.run.shutdown.ShutdownManagerAwareThread;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Heartbeat of a worker cluster: regularly refreshes the {@link WorkerClusterStatus} of this
 * process (loads, job queue size) and stores it in the {@link WorkerIndex}, where other processes
 * and the services read it. Entries that are not refreshed age out.
 */
public class ClusterStatusThread extends ShutdownManagerAwareThread {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Time between two heartbeats; well below {@link WorkerIndex#ONE_OF_MANY_NODES_MAX_AGE}. */
	private static final Duration HEARTBEAT_INTERVAL = Duration.ofSeconds(10);

	/** The status to refresh and store. */
	private final WorkerClusterStatus status;

	/** Access to the stored statuses. */
	private final WorkerIndex.WorkerClusterStatusAccess statusAccess;

	/** The scheduling data providing the job queue size. */
	private final SchedulingData schedulingData;

	/** Constructor; stores the status once right away. */
	public ClusterStatusThread(WorkerClusterStatus status, IndexLayer indexLayer, SchedulingData schedulingData)
			throws StorageException {
		this.status = status;
		this.schedulingData = schedulingData;
		this.statusAccess = indexLayer.openGlobalIndex(WorkerIndex.class).getWorkerClusterStatusAccess();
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
		} catch (StorageException e) {
			LOGGER.error("Could not store worker cluster status: " + e.getMessage(), e);
		}
	}

	/** Refreshes and stores the status. */
	private void persistStatus() throws StorageException {
		status.prepareDataForPersistence(schedulingData.getOverallJobQueueSize());
		statusAccess.persistClusterStatus(status);
	}
}
