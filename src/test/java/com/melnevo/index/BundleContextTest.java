package com.melnevo.index;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;
import org.solmerio.engine.index.run.scheduling.PeriodicMaintenanceJobRegistry;

/** Tests that the maintenance triggers registered at the bundle context are scheduled by the registry. */
class BundleContextTest {

	/** Hourly triggers are due at each full hour, daily ones only at midnight. */
	@Test
	void registeredTriggersAreDueOnTheirSchedule() {
		BundleContext.registerHourlyMaintenanceTrigger(HourlyTrigger.class);
		BundleContext.registerDailyMaintenanceTrigger(DailyTrigger.class);
		PeriodicMaintenanceJobRegistry registry = PeriodicMaintenanceJobRegistry.getInstance();

		List<Class<? extends MaintenanceTriggerBase>> dueAtMidnight = registry.getTriggersDueAt(seconds(0, 0));
		assertTrue(dueAtMidnight.contains(HourlyTrigger.class));
		assertTrue(dueAtMidnight.contains(DailyTrigger.class));

		List<Class<? extends MaintenanceTriggerBase>> dueAtFive = registry.getTriggersDueAt(seconds(5, 0));
		assertTrue(dueAtFive.contains(HourlyTrigger.class));
		assertFalse(dueAtFive.contains(DailyTrigger.class));

		assertFalse(registry.getTriggersDueAt(seconds(5, 30)).contains(HourlyTrigger.class));
	}

	/** Returns the epoch seconds of the given time of a fixed day in the server's time zone. */
	private static long seconds(int hour, int minute) {
		return LocalDateTime.of(2026, 3, 10, hour, minute).atZone(ZoneId.systemDefault()).toEpochSecond();
	}

	/** Trigger registered hourly. */
	public static class HourlyTrigger extends MaintenanceTriggerBase {

		/** Does nothing. */
		public void execute() {
			// nothing to do
		}
	}

	/** Trigger registered daily. */
	public static class DailyTrigger extends MaintenanceTriggerBase {

		/** Does nothing. */
		public void execute() {
			// nothing to do
		}
	}
}
