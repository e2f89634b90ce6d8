package org.solmerio.engine.index.run.worker;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Locks the stores a trigger uses that are shared between projects (those that may be mounted into
 * other projects), so that triggers of related projects do not work on them at the same time. The
 * stores are collected while the trigger's indexes are opened; {@link #lock()} then takes all locks
 * and {@link #unlock()} frees them.
 */
public interface ICrossProjectLockSupport {

	/** Records the lock needed for the given opened store or index, if its schema entry needs one. */
	void collectNeededLocks(SchemaEntry schemaEntry, Object storeOrIndex);

	/** Takes all collected locks. */
	void lock();

	/** Frees all locks taken by {@link #lock()}. */
	void unlock();

	/**
	 * Creates the lock support for the given project. Locks are shared by the project, its parent
	 * project and the parent's other children.
	 */
	static ICrossProjectLockSupport createForProject(InternalProjectId projectId, ProjectIndex projectIndex,
			ILockProvider lockProvider) throws StorageException {
		InternalProjectId lockGroup = projectIndex.getProjectWithoutPublicIdResolution(projectId)
				.flatMap(project -> project.getParentProjectId()).orElse(projectId);
		return new CrossProjectLockSupport(lockGroup, lockProvider);
	}
}
