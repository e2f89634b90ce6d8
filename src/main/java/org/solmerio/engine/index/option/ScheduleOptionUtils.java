package org.solmerio.engine.index.option;

import it.sauronsoftware.cron4j.InvalidPatternException;
import it.sauronsoftware.cron4j.SchedulingPattern;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.OptionFieldDescription;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/** Utility class for scheduling options */
public class ScheduleOptionUtils {

	/** Logger instance. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Checks if all schedule options in the given option can be scheduled, ie. if
	 * the crontab expression, if set, is valid
	 *
	 * @param option the option with which scheduled times will be tested
	 * @return null if scheduling of all ScheduleOptions is possible, otherwise
	 *         error
	 */
	public static String validateScheduleOptions(IOption option) {
		// Validation stops at the first invalid field, so only one error is reported even if later
		// schedule fields are also invalid.
		for (Field field : getScheduleFields(option)) {
			try {
				getSchedulingPattern(field, option);
			} catch (InvalidPatternException e) {
				// The message uses the display name from OptionFieldDescription, not the Java
				// field name.
				return "Invalid cron pattern or macro provided for '" + field.getAnnotation(OptionFieldDescription.class)
						.name() + "': " + e.getMessage();
			}
		}
		// A null return means every schedule field is valid, so callers must treat null as
		// success.
		return null;
	}

	/** returns scheduling pattern if it applies, null otherwise */
	private static SchedulingPattern getSchedulingPattern(Field field, IOption option) throws InvalidPatternException {
		Object scheduleValue = null;
		try {
			// A disabled enablement option takes precedence over the schedule value, which is then
			// not read at all.
			if (isDisabledByEnablementOption(field, option)) {
				return null;
			}
			scheduleValue = field.get(option);
		} catch (IllegalArgumentException | IllegalAccessException e) {
			CCSMAssert.fail("This should not happen as we check fields at construction time!");
		}
		String schedule = getSchedulingPattern(field, scheduleValue);
		// Null and empty strings both mean "not scheduled", so createSchedulingPattern never
		// receives an empty string.
		if (StringUtils.isEmpty(schedule)) {
			return null;
		}
		return createSchedulingPattern(schedule);
	}

	/**
	 * Checks if this field is disabled through an enablement option. Returns true
	 * if it is disabled.
	 *
	 * @param field  the field.
	 * @param option the option.
	 */
	private static boolean isDisabledByEnablementOption(Field field, IOption option) {
		ScheduleOption scheduleOption = field.getAnnotation(ScheduleOption.class);
		// An empty enablementOption means the schedule has no on/off switch and always counts as
		// enabled.
		if (!StringUtils.isEmpty(scheduleOption.enablementOption())) {
			Field enablementField = getEnablementField(scheduleOption.enablementOption(), option);

			Object enablementValue = null;
			try {
				enablementValue = enablementField.get(option);
			} catch (IllegalArgumentException | IllegalAccessException e) {
				CCSMAssert.fail("This should not happen as we check fields at construction time!");
			}

			// Only a Boolean false disables the schedule; a null value or any other type leaves it
			// enabled.
			if (enablementValue instanceof Boolean isEnabled) {
				return !isEnabled;
			}
		}
		return false;
	}

	/** Retrieves the field for the enablement option. */
	private static Field getEnablementField(String fieldName, IOption option) {
		// The match is on the Java field name, not on the JSON property or option id.
		for (Field field : OptionDescriptor.getOptionFields(option.getClass())) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}

		CCSMAssert.fail("This should not happen as we check fields at construction time!");
		return null;
	}

	/**
	 * Get corresponding SchedulingPattern for value. The value may be a String (a
	 * cron pattern or predefined expression) or a boolean.
	 *
	 * @return the corresponding schedule pattern or null if scheduling is deactivated
	 */
	private static @Nullable String getSchedulingPattern(Field field, Object fieldValue) {
		// An unset value means unscheduled, not an error.
		if (fieldValue == null) {
			return null;
		}

		// A String is used as is, either as a cron pattern or as a macro name; it is parsed only
		// later.
		if (fieldValue instanceof String schedule) {
			return schedule;
		}

		// For a Boolean field, true takes the pattern from the annotation's schedule attribute and
		// false turns scheduling off.
		if (fieldValue instanceof Boolean shouldBeScheduled) {
			if (shouldBeScheduled) {
				return field.getAnnotation(ScheduleOption.class).schedule();
			}

			return null;
		}

		// Any other field type is a declaration error in the option class.
		return CCSMAssert.fail("Schedule of field %s#%s must either be of type String or Boolean, but was %s"
				.formatted(field.getDeclaringClass(), field.getName(), fieldValue.getClass()));
	}

	/** Creates a {@link SchedulingPattern} based on the given expressions */
	private static SchedulingPattern createSchedulingPattern(String schedule) {
		// Macros are checked first, so a string that names a macro is replaced by its expression.
		// Anything else is parsed as a raw cron pattern and may throw InvalidPatternException.
		ECrontabMacro macro = ECrontabMacro.valueOfSchedule(schedule);
		if (macro != null) {
			return new SchedulingPattern(macro.getExpression());
		}
		return new SchedulingPattern(schedule);
	}

	/** Returns all @ScheduleOption options. */
	private static List<Field> getScheduleFields(IOption option) {
		List<Field> result = new ArrayList<>();
		// Only fields listed by OptionDescriptor.getOptionFields are considered, in that order.
		for (Field field : OptionDescriptor.getOptionFields(option.getClass())) {
			if (field.isAnnotationPresent(ScheduleOption.class)) {
				result.add(field);
			}
		}
		return result;
	}

	/** Get all jobs scheduled according to Option's crontab expressions */
	public static List<JobDescriptor> getOptionScheduledJobs(long currentTimeMillis, IndexLayer indexLayer)
			throws StorageException {
		// Each option name maps to a set, so the same trigger class named by several fields of one
		// option yields a single job.
		SetMap<String, Class<? extends OptionScheduledTriggerBase>> optionsWithTriggerClasses = getOptionScheduledClasses(
				currentTimeMillis, indexLayer, ScheduleOption::triggerClass);

		List<JobDescriptor> jobs = new ArrayList<>();
		for (Entry<String, Set<Class<? extends OptionScheduledTriggerBase>>> optionWithTriggerClasses : optionsWithTriggerClasses) {
			String optionName = optionWithTriggerClasses.getKey();
			for (Class<? extends OptionScheduledTriggerBase> triggerClass : optionWithTriggerClasses.getValue()) {
				// The option name becomes the trigger's parameter.
				jobs.add(JobDescriptor.createMaintenanceTriggerWithParameter(triggerClass, optionName,
						"Scheduled due to option: " + optionName));
			}
		}
		return jobs;
	}

	/** Get all {@link OptionScheduledRunnable}s scheduled according to Option's crontab expressions */
	public static SetMap<String, Class<? extends OptionScheduledRunnable>> getOptionScheduledRunnables(
			long currentTimeMillis, IndexLayer indexLayer) throws StorageException {
		return getOptionScheduledClasses(currentTimeMillis, indexLayer, ScheduleOption::runnableClass);
	}

	/**
	 * Get all classes scheduled according to Option's crontab expressions
	 *
	 * @param scheduleOptionClassRetriever Retriever for the class to be scheduled.
	 */
	private static <T> SetMap<String, Class<? extends T>> getOptionScheduledClasses(long currentTimeMillis,
			IndexLayer indexLayer, Function<ScheduleOption, Class<? extends T>> scheduleOptionClassRetriever)
			throws StorageException {
		SetMap<String, Class<? extends T>> result = new SetMap<>();

		// This includes options from the config file as well as those stored in the index.
		Map<String, IOption> options = ServerOptionRegistry.getAllServerOptions(indexLayer);
		for (Entry<String, IOption> entry : options.entrySet()) {
			String optionName = entry.getKey();
			for (Class<? extends T> scheduledClass : getScheduled(entry.getValue(), currentTimeMillis,
					scheduleOptionClassRetriever)) {
				result.add(optionName, scheduledClass);
			}
		}

		return result;
	}

	/** Returns all scheduled classes for the given option. */
	private static <T> List<Class<? extends T>> getScheduled(IOption option, long currentTimeMillis,
			Function<ScheduleOption, Class<? extends T>> scheduleOptionClassRetriever) {
		List<Class<? extends T>> result = new ArrayList<>();
		for (Field field : getScheduleFields(option)) {
			getScheduledFromField(option, field, currentTimeMillis, scheduleOptionClassRetriever)//
					.ifPresent(result::add);
		}
		return result;
	}

	/**
	 * Return the scheduled class, if this should run.
	 *
	 * @param scheduleOptionClassRetriever Retriever for the class to be scheduled.
	 */
	private static <T> Optional<Class<? extends T>> getScheduledFromField(IOption option, Field field,
			long currentTimeMillis, Function<ScheduleOption, Class<? extends T>> scheduleOptionClassRetriever) {
		try {
			SchedulingPattern schedulingPattern = getSchedulingPattern(field, option);
			// cron4j evaluates the given time at minute granularity in the JVM's default time
			// zone.
			if (schedulingPattern != null && schedulingPattern.match(currentTimeMillis)) {
				Class<? extends T> scheduledClass = scheduleOptionClassRetriever.apply(field.getAnnotation(ScheduleOption.class));

				// Abstract classes and interfaces are never returned, so an annotation naming one
				// schedules nothing of that kind.
				int modifiers = scheduledClass.getModifiers();
				if (!Modifier.isAbstract(modifiers) && !Modifier.isInterface(modifiers)) {
					return Optional.of(scheduledClass);
				}
			}
		} catch (InvalidPatternException e) {
			// An invalid pattern drops only this field; other fields and options are still
			// scheduled.
			LOGGER.error("Found invalid crontab entry in options: " + e.getMessage(), e);
		}
		return Optional.empty();
	}
}
