/*
 * Turns a cron expression or crontab macro into the epoch-millisecond time of its next run after
 * the current moment. Text starting with "@" is first resolved to a five-field expression through
 * ECrontabMacro. The text is then parsed with the cron-utils UNIX definition. Each failure (an
 * unknown macro, a parse error, or no next execution) is logged as a warning and yields an empty
 * Optional instead of an exception.
 */
package org.solmerio.engine.index.option;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import java.time.ZonedDateTime;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides utility methods for handling cron expressions
 */
public class CrontabUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Returns the date in milliseconds, when the cron expression will be executed the
	 * next time. If the cron expression cannot be converted, returns empty.
	 */
	public static Optional<Long> getNextExecutionDate(String cronExpression) {
		// Surrounding whitespace is removed so that " @daily " still matches a macro and parses.
		cronExpression = cronExpression.strip();

		if (cronExpression.startsWith("@")) {
			ECrontabMacro eCrontabMacro = ECrontabMacro.valueOfSchedule(cronExpression);
			if (eCrontabMacro == null) {
				LOGGER.warn("Could not parse cron macro ' " + cronExpression + "'.");
				return Optional.empty();
			}
			// For example "@weekly" becomes "0 0 * * 0", midnight on Sunday, and then takes the
			// same parsing path as a hand-written expression.
			cronExpression = eCrontabMacro.getExpression();
		}

		// The UNIX definition expects five fields: minute, hour, day of month, month and day of
		// week.
		CronDefinition cronDefinition = CronDefinitionBuilder.instanceDefinitionFor(CronType.UNIX);
		CronParser parser = new CronParser(cronDefinition);

		ExecutionTime executionTime;
		try {
			executionTime = ExecutionTime.forCron(parser.parse(cronExpression));
		} catch (IllegalArgumentException e) {
			LOGGER.warn("Could not parse cron expression ' " + cronExpression + "': " + e.getMessage(), e);
			return Optional.empty();
		}

		// The search starts from ZonedDateTime.now() in the system default zone, so "@daily" means
		// local midnight on the server.
		Optional<ZonedDateTime> zonedDateTime = executionTime.nextExecution(ZonedDateTime.now());
		if (zonedDateTime.isEmpty()) {
			LOGGER.warn("Could not map cron expression to next execution timestamp: ' " + cronExpression + "'.");
			return Optional.empty();
		}
		// toInstant drops the zone, giving milliseconds since the epoch.
		return Optional.of(zonedDateTime.get().toInstant().toEpochMilli());
	}

}
