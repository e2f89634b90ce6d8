package org.solmerio.engine.index.run.scheduling;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.core.trigger.MaintenanceTriggerBase;

/**
 * Registry of maintenance triggers that run on a schedule given as a UNIX cron expression
 * (minute hour day-of-month month day-of-week), in the server's time zone.
 */
public class PeriodicMaintenanceJobRegistry {

	/** The singleton instance. */
	private static final PeriodicMaintenanceJobRegistry INSTANCE = new PeriodicMaintenanceJobRegistry();

	/** Parser for UNIX cron expressions. */
	private static final CronParser CRON_PARSER = new CronParser(
			CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX));

	/** The registered triggers with their schedules. */
	private final List<ScheduledTrigger> scheduledTriggers = new ArrayList<>();

	/** Returns the singleton instance. */
	public static PeriodicMaintenanceJobRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers the trigger class to run on the given cron schedule.
	 *
	 * @throws IllegalArgumentException if the expression is not a valid UNIX cron expression.
	 */
	public synchronized void addScheduledTrigger(String cronExpression,
			Class<? extends MaintenanceTriggerBase> triggerClass) {
		ExecutionTime executionTime = ExecutionTime.forCron(CRON_PARSER.parse(cronExpression).validate());
		scheduledTriggers.add(new ScheduledTrigger(executionTime, triggerClass));
	}

	/**
	 * Returns the trigger classes whose schedule matches the minute of the given time (seconds
	 * since the epoch). Only full minutes match.
	 */
	public synchronized List<Class<? extends MaintenanceTriggerBase>> getTriggersDueAt(long timeSeconds) {
		List<Class<? extends MaintenanceTriggerBase>> dueTriggers = new ArrayList<>();
		if (timeSeconds % 60 != 0) {
			return dueTriggers;
		}
		ZonedDateTime time = ZonedDateTime.ofInstant(Instant.ofEpochSecond(timeSeconds), ZoneId.systemDefault())
				.truncatedTo(ChronoUnit.MINUTES);
		for (ScheduledTrigger scheduledTrigger : scheduledTriggers) {
			if (scheduledTrigger.executionTime().isMatch(time)) {
				dueTriggers.add(scheduledTrigger.triggerClass());
			}
		}
		return dueTriggers;
	}

	/** A trigger class with its schedule. */
	private record ScheduledTrigger(ExecutionTime executionTime, Class<? extends MaintenanceTriggerBase> triggerClass) {
	}
}
