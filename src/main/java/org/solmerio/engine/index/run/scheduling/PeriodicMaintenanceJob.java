package org.solmerio.engine.index.run.scheduling;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a maintenance trigger as periodic: it is scheduled on the schedule it is registered with in
 * the {@link PeriodicMaintenanceJobRegistry}.
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PeriodicMaintenanceJob {
	// marker
}
