package org.solmerio.engine.service.index;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter.ESchedulingMode;
import org.solmerio.engine.persistence.distribution.ILockProvider;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.api.ApiBase;
import org.solmerio.engine.service.api.authorization.RequiresGlobalPermission;
import org.solmerio.engine.service.permissions.roles.EGlobalPermission;

/** Service for switching the global scheduling mode, e.g. to pause all scheduling. */
@Path("api/scheduler-pause")
public class SchedulerPauseService extends ApiBase {

	/** The logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Name of the lock that guards the read-modify-write of the scheduling filter. */
	private static final String LOCK_NAME = "scheduler-pause";

	/** Sets the global scheduling mode. */
	@PUT
	@Path("{mode}")
	@Operation(summary = "Set scheduling mode", description = "Sets the global scheduling mode (ALL, "
			+ "MAINTENANCE_ONLY or PAUSED) of the scheduler.", tags = "System")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public String setMode(@PathParam("mode") ESchedulingMode mode) throws StorageException {
		setSchedulerMode(mode, getIndexLayer(), serviceInfo.getLockProvider(),
				"Set by user " + getUser().getUsername());
		return "Scheduling mode set to " + mode.name();
	}

	/**
	 * Sets the global scheduling mode stored in the worker index, holding the lock of the given
	 * provider, and logs the reason.
	 */
	public static void setSchedulerMode(ESchedulingMode mode, IndexLayer indexLayer, ILockProvider lockProvider,
			String reason) throws StorageException {
		Lock lock = lockProvider.obtainLock(LOCK_NAME);
		lock.lock();
		try {
			ProjectSchedulingFilter.modifyProjectSchedulingFilter(indexLayer.openGlobalStorageSystem(),
					filter -> filter.setSchedulingMode(mode));
		} finally {
			lock.unlock();
		}
		LOGGER.warn("Scheduling mode set to {}: {}", mode, reason);
	}
}
