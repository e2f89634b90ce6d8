package org.solmerio.engine.index.run.scheduling;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import org.solmerio.engine.index.configuration.ReanalyzeProjectTrigger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Brings the scheduling data in line with the projects in the project index: new projects get
 * scheduling data, removed ones lose it. The maintenance project is always there. A project whose
 * storage is being replaced by a reanalysis (its store lock is held) is left out until the next
 * discovery, so that its scheduling data is rebuilt from the new storage.
 */
public class ProjectDiscoveryHelper {

	/** The project index. */
	private final ProjectIndex projectIndex;

	/** The scheduling data to update. */
	private final SchedulingData schedulingData;

	/** The provider of the project store locks. */
	private final ILockProvider lockProvider;

	/** Constructor. */
	public ProjectDiscoveryHelper(ProjectIndex projectIndex, SchedulingData schedulingData,
			ILockProvider lockProvider) {
		this.projectIndex = projectIndex;
		this.schedulingData = schedulingData;
		this.lockProvider = lockProvider;
	}

	/** Updates the scheduling data to the current projects. */
	public void runProjectDiscovery() throws StorageException, TriggerCompilationException {
		Set<InternalProjectId> expectedProjects = new HashSet<>();
		expectedProjects.add(SchedulingConstants.MAINTENANCE_PROJECT_INTERNAL_ID);
		for (InternalProjectId projectId : projectIndex.getAllInternalProjectIds()) {
			if (isStorageAvailable(projectId)) {
				expectedProjects.add(projectId);
			}
		}
		schedulingData.synchronizeProjects(expectedProjects);
	}

	/** Returns whether the project's storage is not being replaced right now. */
	private boolean isStorageAvailable(InternalProjectId projectId) {
		Lock lock = lockProvider.obtainLock(ReanalyzeProjectTrigger.PROJECT_STORE_LOCK_PREFIX + projectId);
		if (!lock.tryLock()) {
			return false;
		}
		lock.unlock();
		return true;
	}
}
