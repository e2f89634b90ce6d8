package org.solmerio.engine.index.run.worker;

import com.google.common.annotations.VisibleForTesting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.run.IndexRunnableBase;
import org.solmerio.engine.index.run.InstanceConfiguration;
import org.solmerio.engine.index.run.scheduling.SchedulingData;
import org.solmerio.engine.index.run.shutdown.ShutdownManagerAwareThread;
import org.solmerio.engine.persistence.index.collections.DurableIdGenerator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DurationUtils;

/**
 * Manages a cluster of worker threads (represented by {@link WorkerThread}) on a single Melnevo instance. Each
 * instance of {@link WorkerThread} interacts with the index layer to fetch and execute the work provided by
 * {@link SchedulingData}.
 *
 * For each worker the class creates a worker thread to perform a given job.
 */
public class WorkerCluster extends IndexRunnableBase {

	/** How long to wait for each worker thread at most for shutdown */
	@VisibleForTesting
	static final Duration MAX_RESTART_WAIT = DurationUtils.ONE_SECOND;

	/** Standard logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Number concurrent worker threads to run */
	private final int numWorkers;

	/** Stores the configuration of Melnevo */
	private final InstanceConfiguration instanceConfiguration;

	/** Worker threads */
	private final List<WorkerThread> workers = new CopyOnWriteArrayList<>();

	/** Cluster status thread */
	private ClusterStatusThread heartbeatThread;

	/** Scheduled runner scheduler thread */
	private OptionScheduledRunnersSchedulerThread optionScheduledRunnersSchedulerThread;

	/** Global scheduling data */
	private SchedulingData schedulingData;

	/** Identifier for this process within the cluster. */
	private final String processId;

	/**
	 * Initialize the cluster with the configuration needed to orient it in this Melnevo instance
	 */
	public WorkerCluster(int numWorkers, InstanceConfiguration instanceConfiguration, String processId) {
		this.numWorkers = numWorkers;
		this.instanceConfiguration = instanceConfiguration;
		this.processId = processId;
	}

	/** {@inheritDoc} */
	@Override
	protected void startDemons() {
		// A new id generator and new scheduling data are created on every start, so a restart
		// replaces both.
		DurableIdGenerator idGenerator = workerIndex.createJobAndDeltaIdGenerator();
		schedulingData = new SchedulingData(indexLayer, idGenerator, numWorkers);

		WorkerClusterStatus status = new WorkerClusterStatus(processId);
		// A failing heartbeat is logged as fatal, but startup continues.
		try {
			heartbeatThread = new ClusterStatusThread(status, indexLayer, schedulingData);
			heartbeatThread.start();
		} catch (StorageException e) {
			LOGGER.fatal("Failed to start heartbeat: " + e.getMessage(), e);
		}

		optionScheduledRunnersSchedulerThread = new OptionScheduledRunnersSchedulerThread(indexLayer);
		optionScheduledRunnersSchedulerThread.start();

		String workerIdPrefix = processId + "-";
		// Worker ids are the process id plus an index, e.g. "p1-0" and "p1-1"; a worker that fails
		// to construct is skipped, leaving fewer workers.
		for (int i = 0; i < numWorkers; i++) {
			try {
				WorkerThread worker = new WorkerThread(workerIdPrefix + i, status, instanceConfiguration,
						indexLayer, lockProvider, schedulingData, idGenerator, this::wakeUpIdleWorkers);
				workers.add(worker);
			} catch (StorageException e) {
				LOGGER.fatal("Failed to start worker: " + e.getMessage(), e);
			}
		}

		// Threads start only after the list is complete, so wakeUpIdleWorkers, which workers call
		// back, sees every worker.
		workers.forEach(Thread::start);
	}

	/** Stop all jobs of the current worker instance to ensure a clean restart process. */
	public void stop() {
		LOGGER.info("Restart of worker cluster requested. Stopping...");
		stopDemons();
	}

	/** Ensure a clean start process, e.g., after a worker has been stopped */
	public void start() {
		LOGGER.info("Clearing all jobs and starting...");

		// The old threads are dropped so that the list holds only the workers created by
		// startDemons.
		workers.clear();

		startDemons();
	}

	/** Stops all threads of this cluster, forcefully if they do not end in time */
	private void stopDemons() {
		List<ShutdownManagerAwareThread> threadsToStop = new ArrayList<>(workers);
		if (heartbeatThread != null) {
			threadsToStop.add(heartbeatThread);
		}
		threadsToStop.add(optionScheduledRunnersSchedulerThread);
		// All threads are asked to exit before any join, so their shutdowns overlap; each join
		// still waits up to one second.
		threadsToStop.forEach(ShutdownManagerAwareThread::prepareExit);

		for (Thread thread : threadsToStop) {
			try {
				thread.join(MAX_RESTART_WAIT.toMillis());
			} catch (InterruptedException e) {
				/*
				 * Do not restore the interrupt state because this would only cause the
				 * following thread.join(...) call to throw an immediate
				 * InterruptedException. Threads that are still alive are stopped below.
				 */
			}
			// Only threads still alive after their wait are stopped forcibly.
			if (thread.isAlive()) {
				LOGGER.warn("Had to stop worker that did not complete upon request!");

				// Thread.stop() is no longer supported by the Java runtime; an interrupt is the strongest request
				// left to end threads that ignore the request to exit.
				thread.interrupt();
			}
		}
	}

	/** Provide additional access to the scheduler in the index layer package */
	public SchedulingData getSchedulingData() {
		return schedulingData;
	}

	/** Notifies all workers of this cluster that something relevant might have changed */
	private void wakeUpIdleWorkers() {
		// Called from worker threads through the callback passed to each WorkerThread.
		workers.forEach(WorkerThread::interruptIfPossible);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "Worker cluster (queue size: " + schedulingData.getOverallJobQueueSize() + ")";
	}
}
