package org.solmerio.engine.index.option;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;

/**
 * Annotation for option parameters that are used as schedule inputs. The configuration happens through the UI that
 * provides a dialog to specify a schedule. Schedules options must have the type {@link String}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Target(ElementType.FIELD)
public @interface ScheduleOption {

	/** Class of the trigger that listens for changes of this option. */
	Class<? extends OptionScheduledTriggerBase> triggerClass() default OptionScheduledTriggerBase.class;

	/** Class of the {@link Runnable} that is triggered by the listener. */
	Class<? extends OptionScheduledRunnable> runnableClass() default OptionScheduledRunnable.class;

	/** Name of the option that activates the schedule. */
	String enablementOption() default "";

	/** Name of the option that contains the schedule. */
	String schedule() default "";

}
