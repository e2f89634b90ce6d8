package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJob;

/**
 * This class serves as base class for maintenance trigger for the trigger
 * scheduler. Maintenance is a privileged trigger with
 * {@link ETriggerConcurrency#MAINTENANCE} concurrency.
 * <p>
 * The trigger is periodic if the {@link PeriodicMaintenanceJob} annotation is
 * present on its class.
 */
public abstract class MaintenanceTriggerBase extends PrivilegedTriggerBase {

	@Override
	public ETriggerConcurrency getConcurrency() {
		// Maintenance triggers always use MAINTENANCE. Their concurrency mode cannot be set
		// through scheduling parameters.
		return ETriggerConcurrency.MAINTENANCE;
	}

	@Override
	public boolean isPeriodic() {
		// getClass() is the runtime subclass, so the annotation is checked on the concrete trigger
		// class.
		return getClass().isAnnotationPresent(PeriodicMaintenanceJob.class);
	}
}
