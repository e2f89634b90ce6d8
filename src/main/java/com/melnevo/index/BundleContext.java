package com.melnevo.index;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.option.ECrontabMacro;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;

/**
 * Bundle context for this bundle. Other bundles register their hourly and daily maintenance
 * triggers here, which hands them on to the {@link PeriodicMaintenanceJobRegistry}.
 */
public class BundleContext extends BundleContextBase {

	/** Registers the maintenance trigger to run once an hour, at the beginning of the hour. */
	public static void registerHourlyMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass) {
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(ECrontabMacro.HOURLY.getExpression(),
				triggerClass);
	}

	/** Registers the maintenance trigger to run once a day, at midnight. */
	public static void registerDailyMaintenanceTrigger(Class<? extends MaintenanceTriggerBase> triggerClass) {
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(ECrontabMacro.DAILY.getExpression(),
				triggerClass);
	}
}
