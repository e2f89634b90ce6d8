package org.solmerio.engine.index.run.worker;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.performance.PerformanceDetailEntry;
import org.solmerio.engine.index.run.performance.PerformanceIndexBase;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.index.run.scheduling.SchedulingConstants;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Helper class used for profiling worker threads during permanent analysis, scheduling and cleanup. */
public class WorkerThreadProfilingHelper {

	/** Logger to use. */

	private static final Logger LOGGER = LogManager.getLogger();

	/** Id of this worker. */
	private final String workerId;

	/** State object of the worker to write to. */
	private final WorkerClusterStatus.WorkerThreadStatus threadStatus;

	/** The name of the phase, can be <code>null</code> */
	@Nullable
	private String phaseName;

	/** Id of project being worked on, may change during phase. */
	@Nullable
	private PublicProjectId projectId;

	/** Timestamp when the current phase started. */
	private long startTimestamp;

	/** Index layer. */
	private final IndexLayer indexLayer;

	/** Constructor. */
	public WorkerThreadProfilingHelper(String workerId,
			WorkerClusterStatus.WorkerThreadStatus threadStatus,
			IndexLayer indexLayer) {
		this.workerId = workerId;
		this.threadStatus = threadStatus;
		this.indexLayer = indexLayer;

	}

	/** Call this function at the start of a new phase (e.g. scheduling, cleanup) */
	public void startPhase(String phaseName, PublicProjectId projectId) {
		this.phaseName = phaseName;
		this.projectId = projectId;
		this.startTimestamp = System.currentTimeMillis();
		// Phases carry no commit and are never cancelable.
		threadStatus.startTask(projectId, phaseName, null, false);
	}

	/** Call this to report an error that occurs during a phase (e.g. in cleanup). */
	public void reportError(Throwable t) {

		// phaseName and projectId may be null and then print as "null".
		LOGGER.error("Critical error during " + phaseName + " (project: " + projectId +
					 ", worker: " + workerId + "): " + t.getMessage(), t);
	}

	/** Call this at the end of a phase (even if an error occurred). */
	public void endPhase(boolean persistEntry) {
		// The status is cleared first, so the thread shows as idle even if persisting fails.
		threadStatus.clear();
		if (persistEntry) {
			// This is wall-clock duration: a start at 1000 and an end at 1250 give 250 ms.
			long duration = System.currentTimeMillis() - startTimestamp;
			// The latest value from setProjectId is used; without any project the entry goes to
			// the maintenance project.
			PublicProjectId projectId = Optional.ofNullable(this.projectId)
					.orElse(SchedulingConstants.MAINTENANCE_PROJECT_PUBLIC_NAME);
			try {
				PerformanceIndexBase performanceIndex = indexLayer.openPerformanceIndex(projectId);

				PerformanceDetailEntry entry = new PerformanceDetailEntry(EAnalysisState.LIVE_ANALYSIS,
						"Scheduling: " + phaseName, projectId, workerId, null, startTimestamp, duration, 0L, 0L, 0L, 0L);

				performanceIndex.addDetailEntry(entry);

			} catch (StorageException e) {
				LOGGER.error("Failed to persist performance data: " + e.getMessage(), e);
			}
		}
	}

	/** Set the projectId for the currently running phase. */
	public void setProjectId(PublicProjectId projectId) {
		// This affects only logging and the persisted entry; the thread status keeps the project
		// given to startPhase.
		this.projectId = projectId;
	}

}
