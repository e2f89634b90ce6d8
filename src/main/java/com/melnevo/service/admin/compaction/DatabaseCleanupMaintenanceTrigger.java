/*
 * Maintenance job that fans out database cleanup. It reads every internal project ID from the
 * project index and schedules one ProjectDatabaseCleanupTrigger job per project, so the actual
 * cleanup runs as separate per-project jobs.
 */
package com.melnevo.service.admin.compaction;

import java.util.List;

import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.run.scheduling.SchedulerCommunicator;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Enumerates all projects and enqueues clean-up jobs for all of them.
 */
public class DatabaseCleanupMaintenanceTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws StorageException {
		ProjectIndex projectIndex = indexLayer.openProjectIndex();
		List<InternalProjectId> interalProjectIds = projectIndex.getAllInternalProjectIds();

		// With no projects, the loop schedules nothing.
		for (InternalProjectId internalProjectId : interalProjectIds) {
			// Each job needs both IDs, and the public one is resolved as the project's primary
			// public ID.
			PublicProjectId publicProjectId = indexLayer.resolveToPrimaryPublicProjectId(internalProjectId);
			// The scheduling reason of this maintenance job is copied, so the per-project jobs
			// keep the reason text written by DatabaseCleanupService.
			JobDescriptor cleanupJob = new JobDescriptor(internalProjectId, publicProjectId,
					ProjectDatabaseCleanupTrigger.class, null, jobDescriptor.getSchedulingReason());
			SchedulerCommunicator.scheduleExternalJob(indexLayer, cleanupJob);
		}
	}
}
