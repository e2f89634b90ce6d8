package org.solmerio.engine.index.run.scheduling;

import org.solmerio.engine.index.run.progress.AnalysisProgressIndexBase;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The jobs of a project that are assigned to a worker and running. They are kept in the project's
 * progress index, so that after a restart they can be put back into the {@link JobQueue}.
 */
public class AssignedJobs extends ScheduledJobSetBase {

	/** Constructor. Opens the set of assigned jobs stored in the given progress index. */
	public AssignedJobs(AnalysisProgressIndexBase progressIndex) throws StorageException {
		super(progressIndex.createLocalDurableSet(AssignedJobs.class.getSimpleName()));
	}

	/** Marks the given job as assigned. */
	public void assignJob(ScheduledJob job) {
		jobs.add(job);
	}
}
