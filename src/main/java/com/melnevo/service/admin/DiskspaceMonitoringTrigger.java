package com.melnevo.service.admin;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.run.scheduling.ProjectSchedulingFilter;
import org.solmerio.engine.index.system_info.EHealthCheckStatus;
import org.solmerio.engine.index.system_info.ESystemHealthCheck;
import org.solmerio.engine.service.index.SchedulerPauseService;

/**
 * A regularly executed trigger that checks disk space usage and
 * switches the scheduler to maintenance-only mode if the disk space is critically low.
 */
public class DiskspaceMonitoringTrigger extends MaintenanceTriggerBase {

	@Override
	public void execute() throws Exception {
		// Only switches into maintenance-only mode; this trigger never switches back when disk
		// space recovers.
		if (ESystemHealthCheck.DISK.performCheck(indexLayer).getFirst() == EHealthCheckStatus.CRITICAL) {
			SchedulerPauseService.setSchedulerMode(ProjectSchedulingFilter.ESchedulingMode.MAINTENANCE_ONLY, indexLayer,
					lockProvider, "Disk space is critically low");
		}
	}
}
