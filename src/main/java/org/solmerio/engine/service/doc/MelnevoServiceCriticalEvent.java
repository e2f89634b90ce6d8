package org.solmerio.engine.service.doc;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Marks a legacy service whose calls with the given HTTP method are logged as
 * critical events with the given message.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MelnevoServiceCriticalEvent {

	/** The HTTP method that triggers the critical event. */
	EHttpMethod method();

	/** The message of the critical event. */
	String message();
}
