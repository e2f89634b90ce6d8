package org.solmerio.engine.service.api.logging;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a resource method whose successful calls are logged as critical
 * events with the given message.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MelnevoServiceCriticalEvent {

	/** The message of the critical event. */
	String value();
}
